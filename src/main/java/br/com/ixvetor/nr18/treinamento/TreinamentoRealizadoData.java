/*
 * Maps one dated session of a completed training to the treinamento_realizado_data table through
 * ORMLite and to JSON through Jackson. Each row points to its parent TreinamentoRealizado through
 * the idTreinamentoRealizado foreign key. The back reference keeps the parent out of serialized
 * JSON, null fields are omitted, and unknown JSON properties are ignored.
 */
package br.com.ixvetor.nr18.treinamento;

import br.com.ixvetor.utils.jackson.LocalDateTimeDeserializer;
import br.com.ixvetor.utils.jackson.LocalDateTimeSerializer;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "treinamento_realizado_data")
public class TreinamentoRealizadoData implements Serializable {

    /**
     * Column names as constants; they match the annotated fields, whose default column names equal
     * their field names.
     */
    public static final String COLUNA_ID = "id";
    public static final String COLUNA_ID_TREINAMENTO_REALIZADO = "idTreinamentoRealizado";
    public static final String COLUNA_EXCLUIDO = "excluidoEm";
    public static final String COLUNA_DATA = "dataHora";

    @DatabaseField(id = true)
    private UUID id;
    /**
     * With foreignAutoRefresh, ORMLite loads the parent row whenever this row is read.
     */
    @DatabaseField(columnName = TreinamentoRealizadoData.COLUNA_ID_TREINAMENTO_REALIZADO, foreign = true, foreignAutoRefresh = true)
    @JsonBackReference
    private TreinamentoRealizado treinamentoRealizado;
    /**
     * Stored as a long of epoch milliseconds; in JSON it is written and read by the LocalDateTime
     * serializer pair.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private Date dataHora;
    /**
     * Hours for this date, 0.0 until set; the registration form divides a template's duration
     * evenly across all dates.
     */
    @DatabaseField
    private Double duracao = 0.0;
    @DatabaseField
    private boolean exportado = false;
    /**
     * Defaults to the creation time in milliseconds.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    public Date getDataHora() {
        return dataHora;
    }

    public Double getDuracao() {
        return duracao;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public TreinamentoRealizado getTreinamentoRealizado() {
        return treinamentoRealizado;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
        return exportado;
    }

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public void setDuracao(Double duracao) {
        this.duracao = duracao;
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

    public void setTreinamentoRealizado(TreinamentoRealizado treinamentoRealizado) {
        this.treinamentoRealizado = treinamentoRealizado;
    }


    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
