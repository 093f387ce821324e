/*
 * Stores a photo attached to a completed training, as an ORMLite table row that is also serialized
 * with Jackson. Unknown JSON properties are ignored and null fields are left out of the JSON.
 */
package br.com.ixvetor.nr18.treinamento;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "treinamento_realizado_foto")
public class TreinamentoRealizadoFoto implements Serializable {

    public static final String COLUNA_ID = "id";
    /**
     * Primary key that is not generated, so it must be set before the row is created.
     */
    @DatabaseField(id = true)
    private UUID id;
    @DatabaseField
    private Date dataCriacao;
    /**
     * The column holds only the training's id, foreignAutoRefresh loads the full training whenever
     * the photo is read, and the back reference keeps the training out of this photo's JSON.
     */
    @JsonBackReference
    @DatabaseField(columnName = "idTreinamentoRealizado", foreign = true, foreignAutoRefresh = true)
    private TreinamentoRealizado treinamentoRealizado;
    /**
     * A local file path until the export worker uploads the photo, then the server path; paths
     * starting with http are skipped on later exports.
     */
    @DatabaseField
    private String caminhoFoto;
    /**
     * Size in whole KB, filled in from the upload response.
     */
    @DatabaseField
    private Long tamanhokb;
    /**
     * Defaults to the creation time in milliseconds, and the adapter restamps it on every save.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();
    /**
     * Soft-delete marker; the adapter sets it instead of deleting the row.
     */
    @DatabaseField
    private Date excluidoEm;

    public String getCaminhoFoto() {
        return caminhoFoto;
    }

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Long getTamanhokb() {
        return tamanhokb;
    }

    public TreinamentoRealizado getTreinamentoRealizado() {
        return treinamentoRealizado;
    }

    public Long getVersao() {
        return versao;
    }

    public void setCaminhoFoto(String caminhoFoto) {
        this.caminhoFoto = caminhoFoto;
    }

    public void setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setTamanhokb(Long tamanhokb) {
        this.tamanhokb = tamanhokb;
    }

    public void setTreinamentoRealizado(TreinamentoRealizado treinamentoRealizado) {
        this.treinamentoRealizado = treinamentoRealizado;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
