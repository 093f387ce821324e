/*
 * Holds one photographic inspection read from an Android Cursor: project, user, executor and
 * encarregado ids, creation and last-change dates, signature file paths and optional totals. The
 * cursor constructor first lets BaseVersaoBean read its own columns, then reads the rest by name.
 * The signature byte arrays are never read from the cursor, so only their setters fill them.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.utils.Funcoes;

import java.util.Date;
import java.util.UUID;

public class InspecaoFotografica extends BaseVersaoBean {

	private static final long serialVersionUID = 1L;
	private UUID idProjeto;
    private UUID idUsuario;
    private Date dataCriacao;
    private Date dataUltimaAlteracao;
    private UUID idUsuarioExecutor;
    private String caminhoAssinaturaExecutor;
    private UUID idEncarregado;
    private String caminhoAssinaturaEncarregado;
    private byte[] arquivoAssinaturaExecutor;
    private byte[] arquivoAssinaturaEncarregado;
    /**
     * The three totals start at 0, so they are non-null after the no-argument constructor or when
     * the query omits their columns.
     */
    private Integer qtdeSetores = 0;
    private Integer qtdeFotos = 0;
    private Integer qtdeSetoresSemFotos = 0;

    public InspecaoFotografica() {
    }
    
    /**
     * Apart from the three totals, every column is read without checking its index, so the query
     * must select all of them.
     */
    public InspecaoFotografica(Cursor cursor) {
        super(cursor);
        idProjeto = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idProjeto")));
        idUsuario = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idUsuario")));
        // Stored as epoch milliseconds. A value of 0 is replaced by the current time, so
        // getDataCriacao never returns the epoch.
        dataCriacao = new Date(cursor.getLong(cursor.getColumnIndex("dataCriacao")));
        // data de criação não informada: usar a data atual
        if(dataCriacao.getTime() == 0){
            dataCriacao = new Date();
        }
        // Same rule as dataCriacao: 0 becomes the current time when the row is read.
        dataUltimaAlteracao = new Date(cursor.getLong(cursor.getColumnIndex("dataUltimaAlteracao")));
        // data da última alteração não informada: usar a data atual
        if(dataUltimaAlteracao.getTime() == 0){
            dataUltimaAlteracao = new Date();
        }
        idUsuarioExecutor = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idUsuarioExecutor")));
        caminhoAssinaturaExecutor = cursor.getString(cursor.getColumnIndex("caminhoAssinaturaExecutor"));
        idEncarregado = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idEncarregado")));
        caminhoAssinaturaEncarregado = cursor.getString(cursor.getColumnIndex("caminhoAssinaturaEncarregado"));
        // getColumnIndex returns -1 for a column not in the query. The checks let queries without
        // these aggregate columns reuse this constructor and keep the defaults of 0.
        if(cursor.getColumnIndex("qtdeSetores") >= 0) {
            qtdeSetores = cursor.getInt(cursor.getColumnIndex("qtdeSetores"));
        }
        if(cursor.getColumnIndex("qtdeFotos") >= 0) {
            qtdeFotos = cursor.getInt(cursor.getColumnIndex("qtdeFotos"));
        }
        if(cursor.getColumnIndex("qtdeSetoresSemFotos") >= 0) {
            qtdeSetoresSemFotos = cursor.getInt(cursor.getColumnIndex("qtdeSetoresSemFotos"));
        }
    }

    public byte[] getArquivoAssinaturaEncarregado() {
        return arquivoAssinaturaEncarregado;
    }

    public byte[] getArquivoAssinaturaExecutor() {
        return arquivoAssinaturaExecutor;
    }

    public String getCaminhoAssinaturaEncarregado() {
        return caminhoAssinaturaEncarregado;
    }

    public String getCaminhoAssinaturaExecutor() {
        return caminhoAssinaturaExecutor;
    }

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public Date getDataUltimaAlteracao() {
        return dataUltimaAlteracao;
    }

    public UUID getIdEncarregado() {
        return idEncarregado;
    }

    public UUID getIdProjeto() {
        return idProjeto;
    }

    public UUID getIdUsuario() {
        return idUsuario;
    }

    public UUID getIdUsuarioExecutor() {
        return idUsuarioExecutor;
    }

    public Integer getQtdeFotos() {
        return qtdeFotos;
    }

    public Integer getQtdeSetores() {
        return qtdeSetores;
    }

    public Integer getQtdeSetoresSemFotos() {
        return qtdeSetoresSemFotos;
    }

    public void setArquivoAssinaturaEncarregado(byte[] arquivoAssinaturaEncarregado) {
        this.arquivoAssinaturaEncarregado = arquivoAssinaturaEncarregado;
    }

    public void setArquivoAssinaturaExecutor(byte[] arquivoAssinaturaExecutor) {
        this.arquivoAssinaturaExecutor = arquivoAssinaturaExecutor;
    }

    public void setCaminhoAssinaturaEncarregado(String caminhoAssinaturaEncarregado) {
        this.caminhoAssinaturaEncarregado = caminhoAssinaturaEncarregado;
    }

    public void setCaminhoAssinaturaExecutor(String caminhoAssinaturaExecutor) {
        this.caminhoAssinaturaExecutor = caminhoAssinaturaExecutor;
    }

    public void setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    public void setDataUltimaAlteracao(Date dataUltimaAlteracao) {
        this.dataUltimaAlteracao = dataUltimaAlteracao;
    }

    public void setIdEncarregado(UUID idEncarregado) {
        this.idEncarregado = idEncarregado;
    }

    public void setIdProjeto(UUID idProjeto) {
        this.idProjeto = idProjeto;
    }

    public void setIdUsuario(UUID idUsuario) {
        this.idUsuario = idUsuario;
    }

    public void setIdUsuarioExecutor(UUID idUsuarioExecutor) {
        this.idUsuarioExecutor = idUsuarioExecutor;
    }

    public void setQtdeFotos(Integer qtdeFotos) {
        this.qtdeFotos = qtdeFotos;
    }

    public void setQtdeSetores(Integer qtdeSetores) {
        this.qtdeSetores = qtdeSetores;
    }

    public void setQtdeSetoresSemFotos(Integer qtdeSetoresSemFotos) {
        this.qtdeSetoresSemFotos = qtdeSetoresSemFotos;
    }

}
