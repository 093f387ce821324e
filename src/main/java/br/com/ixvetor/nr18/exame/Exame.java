/*
 * ORMLite entity for table exame: one procedure within an occupational exam, linked to its
 * ExameOcupacional through column idExameOcupacional. The parent link is a JSON back reference, so
 * Jackson leaves it out when writing and lets the parent's managed reference fill it when reading,
 * which avoids a parent-child cycle. Dates are stored as epoch milliseconds and null fields are
 * omitted from JSON.
 */
package br.com.ixvetor.nr18.exame;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * No daoClass is given, so DaoManager supplies a generic DAO.
 */
@DatabaseTable(tableName = "exame")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Exame implements Serializable {

    /**
     * Primary key supplied by the caller, not generated.
     */
    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private String procedimentoRealizado;

    /**
     * Stored as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataExame;

    @DatabaseField
    private Integer indicacaoResultado;

    @DatabaseField
    private String observacao;

    @DatabaseField
    private Integer ordem;

    /**
     * Only the parent id is stored; foreignAutoRefresh loads the parent on read. The parent's
     * exames collection is matched on this column.
     */
    @DatabaseField(columnName = "idExameOcupacional", foreign = true, foreignAutoRefresh = true)
    @JsonBackReference
    private ExameOcupacional exameOcupacional;

    public Date getDataExame() {
        return dataExame;
    }

    public ExameOcupacional getExameOcupacional() {
        return exameOcupacional;
    }

    public UUID getId() {
        return id;
    }

    public Integer getIndicacaoResultado() {
        return indicacaoResultado;
    }

    public String getObservacao() {
        return observacao;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public String getProcedimentoRealizado() {
        return procedimentoRealizado;
    }

    public void setDataExame(Date dataExame) {
        this.dataExame = dataExame;
    }

    public void setExameOcupacional(ExameOcupacional exameOcupacional) {
        this.exameOcupacional = exameOcupacional;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIndicacaoResultado(Integer indicacaoResultado) {
        this.indicacaoResultado = indicacaoResultado;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public void setProcedimentoRealizado(String procedimentoRealizado) {
        this.procedimentoRealizado = procedimentoRealizado;
    }
}
