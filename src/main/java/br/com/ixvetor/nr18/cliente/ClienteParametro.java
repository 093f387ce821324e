/*
 * Jackson-mapped bean for one client parameter: its id, owning client, default parameter
 * definition and raw string value, with unknown JSON fields ignored. The getters convert the raw
 * value to Boolean or Float. The int constants are codes that can be passed as codigo to the
 * ClienteParametroService loaders.
 */
package br.com.ixvetor.nr18.cliente;

import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.parametro.Parametro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClienteParametro {

    public final static int LIMITE_ITENS_CHECKLIST_PROJETO = 17;
    public final static int LIMITAR_ACESSO_EPI = 12;
    public final static int CONTROLE_EPI_BLOQUEIO_SEM_ESTOQUE = 26;
    public final static int TIPO_CHECKLIST_PRE_ANALISE = 43;
    public final static int TERMO_ENCERRAMENTO_TREINAMENTO = 46;
    public final static int IPS_BLOQUEAR_LANCAMENTO_COM_META = 49;
    public final static int OUTROS_MOTIVOS_TROCA_EPI = 53;
    public final static int NOME_CONTROLE_DESVIOS = 59;
    public static final int CRIAR_COMENTARIO_AUTOMATICO_INS_VISUAL = 37;
    public static final int TIPO_APONTAMENTO_INSPECAO_VISUAL = 38;
    /**
     * Default value written as one comma-separated string holding five entries.
     */
    public static final String TIPO_APONTAMENTO_INSPECAO_VISUAL_VALOR_PADRAO = "Acompanhamento do projeto,Auditoria comportamental,Situação insegura,Acidente de trabalho,Doença profissional";
    public final static int TIPO_CHECKLIST_FATORES = 44;

    private UUID id;
    private Cliente cliente;
    private Parametro parametroPadrao;
    private String valor;

    /**
     * Método para retornar o valor que contém na string valor como booleana.
     */
    public Boolean getValorBoolean() {
        // Only the exact text "1" counts as true; null, "0", "true" or any other text give false.
        if (valor == null) return false;
        else return "1".equals(valor);
    }


    /**
     * Parses the raw value with Float.parseFloat, which trims surrounding spaces, so " 2.5 " gives
     * 2.5; text that fails to parse, such as "" or "abc", fails again in the catch and ends as 0f.
     */
    public Float getValorFloat() {
        try {
            if (valor != null && !"".equals(valor.trim())) {
                return Float.parseFloat(valor);
            } else {
                return Float.parseFloat(valor);
            }
        } catch (NumberFormatException e) {
            try {
                return Float.parseFloat(valor);
            } catch (NumberFormatException e1) {
                return 0f;
            }
        }
    }


    public Cliente getCliente() {
        return cliente;
    }

    public UUID getId() {
        return id;
    }

    public Parametro getParametroPadrao() {
        return parametroPadrao;
    }

    public String getValor() {
        return valor;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setParametroPadrao(Parametro parametroPadrao) {
        this.parametroPadrao = parametroPadrao;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
