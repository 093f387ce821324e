/*
 * Maps one day row of a worker's record in a completed training to its ORMLite table and to JSON.
 * Each row links back to its TreinamentoRealizadoTrabalhador through
 * idTreinamentoRealizadoTrabalhador and optionally to an Assinatura through idAssinatura; the
 * parent's setTrabalhadorDatasWriter inserts that signature before the row is created. Rows are
 * soft-deleted by setting excluidoEm, which the parent's getTrabalhadorDatasAtivas filters on.
 */
package br.com.ixvetor.nr18.treinamento;

import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.utils.UuidGenerator;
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
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "treinamento_realizado_trabalhador_data")
public class TreinamentoRealizadoTrabalhadorData implements Serializable {
    public static final String COLUNA_ID_TRD = "idTreinamentoRealizadoData";
    public static final String COLUNA_TRABALHADOR = "idTreinamentoRealizadoTrabalhador";
    public static final String COLUNA_EXCLUIDO = "excluidoEm";
    public static final String COLUNA_VERSAO = "versao";
    public static final String COLUNA_FALTA = "falta";

    @DatabaseField(id = true)
    private UUID id;

    /**
     * Plain UUID column, not a foreign key, so ORMLite neither checks nor loads what it refers to.
     */
    @DatabaseField
    private UUID idTreinamentoRealizadoData;

    @DatabaseField
    private boolean falta;

    /**
     * Auto refresh reloads the parent when a row is queried, and through the parent's own
     * auto-refreshed field also its TreinamentoRealizado. JsonBackReference keeps the parent out
     * of JSON, avoiding a cycle with the parent's managed collection.
     */
    @JsonBackReference
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUNA_TRABALHADOR)
    private TreinamentoRealizadoTrabalhador treinamentoRealizadoTrabalhador;

    /**
     * Auto refreshed, so a queried row carries the full signature; only its id is written to
     * idAssinatura, so the signature must be inserted separately, as the parent does before adding
     * rows.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idAssinatura")
    private Assinatura assinatura;

    /**
     * Deletion marker in epoch milliseconds; rows with a value here are left out of
     * getTrabalhadorDatasAtivas.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    /**
     * Stored as epoch milliseconds but written to and read from JSON through the custom
     * LocalDateTime serializer pair; the setter repeats the deserializer so Jackson uses it
     * through either accessor.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @DatabaseField(dataType = DataType.DATE_LONG)
    private @Deprecated Date dataHora;

    /**
     * Defaults to creation time in epoch milliseconds, also for objects ORMLite or Jackson build
     * before filling stored values.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * Leaves id null; ORMLite and Jackson create instances through it and then fill the fields.
     */
    public TreinamentoRealizadoTrabalhadorData() {
    }

    /**
     * Builds a new, unsaved row with a generated id, pointing at the given parent and storing uuid
     * as idTreinamentoRealizadoData.
     */
    public TreinamentoRealizadoTrabalhadorData(UUID uuid, TreinamentoRealizadoTrabalhador treinamentoRealizadoTrabalhador) {
        this.id = UuidGenerator.getInstance().generate();
        this.idTreinamentoRealizadoData = uuid;
        this.treinamentoRealizadoTrabalhador = treinamentoRealizadoTrabalhador;
    }

    public Assinatura getAssinatura() {
        return assinatura;
    }

    @Deprecated
    public Date getDataHora() {
        return dataHora;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdTreinamentoRealizadoData() {
        return idTreinamentoRealizadoData;
    }

    public TreinamentoRealizadoTrabalhador getTreinamentoRealizadoTrabalhador() {
        return treinamentoRealizadoTrabalhador;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isFalta() {
        return falta;
    }

    public void setAssinatura(Assinatura assinatura) {
        this.assinatura = assinatura;
    }

    @Deprecated
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setFalta(boolean falta) {
        this.falta = falta;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdTreinamentoRealizadoData(UUID idTreinamentoRealizadoData) {
        this.idTreinamentoRealizadoData = idTreinamentoRealizadoData;
    }

    public void setTreinamentoRealizadoTrabalhador(TreinamentoRealizadoTrabalhador treinamentoRealizadoTrabalhador) {
        this.treinamentoRealizadoTrabalhador = treinamentoRealizadoTrabalhador;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
