/*
 * One entry in an accident's sequence of facts, holding a date-time and a comment linked to the
 * accident and stored in acidente_sequencia_fato. No constructor sets values, so id, versao and
 * dataHora stay null until a caller sets them. The column-name constants give queries the names of
 * the accident link, excluidoEm and dataHora columns.
 */
package br.com.ixvetor.nr18.cat;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "acidente_sequencia_fato")
public class AcidenteSequenciaFato implements Serializable {

    public static final String COLUNA_ID_ACIDENTE = "idAcidente";
    public static final String COLUNA_EXCLUIDO_EM = "excluidoEm";
    public static final String COLUNA_DATA_HORA = "dataHora";

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField(columnName = COLUNA_ID_ACIDENTE, foreign = true)
    @JsonBackReference
    private AcidenteTrabalho acidenteTrabalho;

    /**
     * Uses ORMLite's default Date persister while excluidoEm uses DATE_LONG, so the two dates in
     * one row are stored in different formats.
     */
    @DatabaseField
    private Date dataHora;

    @DatabaseField
    private String comentario;

    /**
     * Stored as epoch milliseconds (DATE_LONG).
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    /**
     * No default here, so it stays null unless set.
     */
    @DatabaseField
    private Long versao;

    public AcidenteTrabalho getAcidenteTrabalho() {
        return acidenteTrabalho;
    }

    public String getComentario() {
        return comentario;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Long getVersao() {
        return versao;
    }

    public void setAcidenteTrabalho(AcidenteTrabalho acidenteTrabalho) {
        this.acidenteTrabalho = acidenteTrabalho;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
