/*
 * Serializable message used in both directions on the socket. Requests carry the operation,
 * requested information keys, parameters and objects. Replies carry a status, a message and object
 * lists keyed by information type.
 */
package br.com.ixvetor.socket;

import br.com.ixvetor.nr18.dao.Conversao;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObjetoSocket implements Serializable {
    /**
     * Fixed at 1; peers whose class declares another value fail deserialization with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1;

    /**
     * Captured from Conversao.versaoAtual when the instance is built, so each message carries the
     * sender's value.
     */
    private int versaoAtual = Conversao.versaoAtual;
    private List<String> informacoes;
    /**
     * Keys are information types such as "tipo_informacao_obra", each mapped to a list of records
     * of that type.
     */
    private Map<String, List<?>> objetos;
    private String msgRetorno;
    private TipoOperacao operacao;
    private StatusOperacao statusOperacao;
    /**
     * Starts as an empty map, but setParametros can replace it with null.
     */
    private Map<String, Object> parametros = new LinkedHashMap<>();

    public List<String> getInformacoes() {
        return informacoes;
    }

    public String getMsgRetorno() {
        return msgRetorno;
    }

    public Map<String, List<?>> getObjetos() {
        return objetos;
    }

    public TipoOperacao getOperacao() {
        return operacao;
    }

    public Map<String, Object> getParametros() {
        return parametros;
    }

    public StatusOperacao getStatusOperacao() {
        return statusOperacao;
    }

    public int getVersaoAtual() {
        return versaoAtual;
    }

    public void setInformacoes(List<String> informacoes) {
        this.informacoes = informacoes;
    }

    public void setMsgRetorno(String msgRetorno) {
        this.msgRetorno = msgRetorno;
    }

    public void setObjetos(Map<String, List<?>> objetos) {
        this.objetos = objetos;
    }

    public void setOperacao(TipoOperacao operacao) {
        this.operacao = operacao;
    }

    public void setParametros(Map<String, Object> parametros) {
        this.parametros = parametros;
    }

    public void setStatusOperacao(StatusOperacao statusOperacao) {
        this.statusOperacao = statusOperacao;
    }

    public void setVersaoAtual(int versaoAtual) {
        this.versaoAtual = versaoAtual;
    }
}
