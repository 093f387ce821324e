/*
 * ORMLite entity for table exame_toxicologico. It holds a worker's toxicological exam with the
 * examining doctor, also a Trabalhador, the laboratory's CNPJ, the exam date and a sequence code.
 * It carries a deletion date and a versao that defaults to creation time in milliseconds. Unlike
 * ExameOcupacional it has no child rows, and no daoClass is set, so a generic DAO serves it.
 */
package br.com.ixvetor.nr18.exame;

import br.com.ixvetor.nr18.trabalhador.Trabalhador;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "exame_toxicologico")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExameToxicologico implements Serializable {

    /**
     * Primary key supplied by the caller, not generated.
     */
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Only the worker id is stored in idTrabalhador; foreignAutoRefresh loads the full Trabalhador
     * on read.
     */
    @DatabaseField(columnName = "idTrabalhador", foreign = true, foreignAutoRefresh = true)
    private Trabalhador trabalhador;

    /**
     * Same table as the worker link, stored in its own column idMedico.
     */
    @DatabaseField(columnName = "idMedico", foreign = true, foreignAutoRefresh = true)
    private Trabalhador medico;

    /**
     * Kept as text, so leading zeros and any formatting survive.
     */
    @DatabaseField
    private String cnpjLaboratorio;

    /**
     * Stored as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataExame;

    @DatabaseField
    private String codigoSequenciaExame;

    /**
     * Stored as epoch milliseconds; null when the exam has no deletion date.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    /**
     * Defaults to construction time; a JSON or caller value replaces it.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    public String getCnpjLaboratorio() {
        return cnpjLaboratorio;
    }

    public String getCodigoSequenciaExame() {
        return codigoSequenciaExame;
    }

    public Date getDataExame() {
        return dataExame;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Trabalhador getMedico() {
        return medico;
    }

    public Trabalhador getTrabalhador() {
        return trabalhador;
    }

    public Long getVersao() {
        return versao;
    }

    public void setCnpjLaboratorio(String cnpjLaboratorio) {
        this.cnpjLaboratorio = cnpjLaboratorio;
    }

    public void setCodigoSequenciaExame(String codigoSequenciaExame) {
        this.codigoSequenciaExame = codigoSequenciaExame;
    }

    public void setDataExame(Date dataExame) {
        this.dataExame = dataExame;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setMedico(Trabalhador medico) {
        this.medico = medico;
    }

    public void setTrabalhador(Trabalhador trabalhador) {
        this.trabalhador = trabalhador;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

}
