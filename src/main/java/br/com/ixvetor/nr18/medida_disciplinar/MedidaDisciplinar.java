/*
 * Data bean for a disciplinary measure as received from the server and passed between screens as
 * Gson JSON. The grupo field refers to another measure, whose name the picker shows before this
 * one's, and medidas holds a list of measures. The annotation makes Jackson skip unknown JSON
 * properties instead of failing.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import br.com.ixvetor.nr18.bean.Cliente;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MedidaDisciplinar {
    /**
     * Property names for the ativo flag and the normalized description, kept as string constants.
     */
    public static final String COLUNA_ATIVO = "ativo";
    public static final String COLUNA_DESCRICAO_NORMALIZADA = "descricaoNormalizada";
    private UUID id;
    private MedidaDisciplinar grupo;
    private String nome;
    private String nomeNormalizado;
    private String descricao;
    private String descricaoNormalizada;
    /**
     * Severity grade. The registration screen uses it as the starting grade for a new record and
     * treats 5 as the last level.
     */
    private Integer grauMedida;
    /**
     * Defaults to the creation time in milliseconds. When Gson or Jackson builds an instance
     * through the no-arg constructor, JSON without versao keeps this timestamp.
     */
    private Long versao = System.currentTimeMillis();
    private Cliente empregador;
    /**
     * Starts as an empty list, so getMedidas returns non-null unless setMedidas is given null.
     */
    private List<MedidaDisciplinar> medidas = new ArrayList<>();

    private LocalDateTime excluidoEm;

    /**
     * No-arg constructor that JSON libraries use to create instances before filling their fields.
     */
    public MedidaDisciplinar() {
    }

    public String getDescricao() {
        return descricao;
    }

    public String getDescricaoNormalizada() {
        return descricaoNormalizada;
    }

    public Cliente getEmpregador() {
        return empregador;
    }

    public LocalDateTime getExcluidoEm() {
        return excluidoEm;
    }

    public Integer getGrauMedida() {
        return grauMedida;
    }

    public MedidaDisciplinar getGrupo() {
        return grupo;
    }

    public UUID getId() {
        return id;
    }

    public List<MedidaDisciplinar> getMedidas() {
        return medidas;
    }

    public String getNome() {
        return nome;
    }

    public String getNomeNormalizado() {
        return nomeNormalizado;
    }

    public Long getVersao() {
        return versao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setDescricaoNormalizada(String descricaoNormalizada) {
        this.descricaoNormalizada = descricaoNormalizada;
    }

    public void setEmpregador(Cliente empregador) {
        this.empregador = empregador;
    }

    public void setExcluidoEm(LocalDateTime excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setGrauMedida(Integer grauMedida) {
        this.grauMedida = grauMedida;
    }

    public void setGrupo(MedidaDisciplinar grupo) {
        this.grupo = grupo;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setMedidas(List<MedidaDisciplinar> medidas) {
        this.medidas = medidas;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setNomeNormalizado(String nomeNormalizado) {
        this.nomeNormalizado = nomeNormalizado;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
