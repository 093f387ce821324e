/*
 * ORMLite entity for table epi_movimentacao, also read and written as JSON with nulls omitted and
 * unknown properties ignored. Each row is one stock movement of an employer EPI, tied to a
 * ControleEpi record. EpiMovimentacaoService fills and saves these rows. The versao value defaults
 * to creation time in milliseconds and is what EpiMovimentacaoDao.ultimaVersao takes the maximum
 * of.
 */
package br.com.ixvetor.nr18.epi_movimentacao;

import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.epi.EpiEmpregador;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * daoClass makes DaoManager.createDao return an EpiMovimentacaoDao for this entity, which is why
 * the service can assign the result to that type.
 */
@DatabaseTable(daoClass = EpiMovimentacaoDao.class, tableName = "epi_movimentacao")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EpiMovimentacao implements Serializable {

    public static final String COLUNA_ID = "id";
    public static final String COLUNA_ID_CONTROLE_EPI = "idControleEpi";
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
    public static final String COLUNA_EXPORTADO = "exportado";

    public static final String MOTIVO_ENTREGA = "Entrega";
    /**
     * EpiMovimentacaoService compares motivo with this text by equals to give a positive quantity;
     * any other motivo, MOTIVO_ENTREGA or a motivo copied from the ControleEpi, gets a negative
     * one.
     */
    public static final String MOTIVO_DEVOLUCAO = "Devolucao de Epi";

    /**
     * Primary key supplied by the caller, not generated by the database.
     */
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Only the ControleEpi id is stored in column idControleEpi; foreignAutoRefresh loads the full
     * object each time a row is read.
     */
    @DatabaseField(columnName = COLUNA_ID_CONTROLE_EPI, foreign = true, foreignAutoRefresh = true)
    private ControleEpi controleEpi;

    @DatabaseField(columnName = "idEpiEmpregador", foreign = true, foreignAutoRefresh = true)
    private EpiEmpregador epiEmpregador;

    /**
     * Set to true by the service on the delivery movement it creates.
     */
    @DatabaseField
    private boolean novo;

    @DatabaseField
    private boolean exportado;

    /**
     * Signed by the service: negative for a delivery, positive for a return.
     */
    @DatabaseField
    private Integer quantidade;

    /**
     * Defaults to construction time; the service overwrites it with the current time on each save.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    @DatabaseField
    private String motivo;

    /**
     * DATE_LONG stores the date as epoch milliseconds in an integer column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataHora;

    /**
     * Copied from the ControleEpi on every save by the service.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    public ControleEpi getControleEpi() {
        return controleEpi;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public EpiEmpregador getEpiEmpregador() {
        return epiEmpregador;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public String getMotivo() {
        return motivo;
    }

    public Integer getQuantidade() {
        return quantidade;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
        return exportado;
    }

    public boolean isNovo() {
        return novo;
    }

    public void setControleEpi(ControleEpi controleEpi) {
        this.controleEpi = controleEpi;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public void setEpiEmpregador(EpiEmpregador epiEmpregador) {
        this.epiEmpregador = epiEmpregador;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public void setNovo(boolean novo) {
        this.novo = novo;
    }

    public void setQuantidade(Integer quantidade) {
        this.quantidade = quantidade;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
