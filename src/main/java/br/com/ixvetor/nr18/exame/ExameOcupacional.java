/*
 * ORMLite entity for table exame_ocupacional, linking a worker and two doctors, all Trabalhador
 * rows, with the ASO result, exam type and date. Its child Exame rows are held in two fields.
 * exames is a lazy ORMLite collection read from the database and written to JSON as "exames".
 * _exames takes incoming JSON "exames", and set_exames copies those items into the database
 * collection. JSON output therefore comes from stored rows, while JSON input writes rows. versao
 * defaults to creation time in milliseconds.
 */
package br.com.ixvetor.nr18.exame;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * No daoClass is given, so DaoManager supplies a generic DAO.
 */
@DatabaseTable(tableName = "exame_ocupacional")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExameOcupacional implements Serializable {

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private Integer resultadoAso;

    @DatabaseField
    private Integer tipoExame;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataAso;

    /**
     * The three Trabalhador columns each store only an id; with foreignAutoRefresh, reading a row
     * runs an extra query for each non-null one.
     */
    @DatabaseField(columnName = "idMedicoAso", foreign = true, foreignAutoRefresh = true)
    private Trabalhador medicoAso;

    @DatabaseField(columnName = "idTrabalhador", foreign = true, foreignAutoRefresh = true)
    private Trabalhador trabalhador;

    @DatabaseField(columnName = "idMedicoPcmso", foreign = true, foreignAutoRefresh = true)
    private Trabalhador medicoPcmso;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    /**
     * Defaults to construction time unless JSON or a caller sets it.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * READ_ONLY means Jackson serializes this field but never fills it from input. Being lazy, it
     * queries the database when iterated, so serialization needs the database available.
     */
    @JsonManagedReference
    @ForeignCollectionField
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<Exame, UUID> exames;

    /**
     * WRITE_ONLY under the same JSON name "exames", so incoming exames arrive here rather than in
     * the lazy collection.
     */
    @JsonManagedReference
    @JsonProperty(value = "exames", access = JsonProperty.Access.WRITE_ONLY)
    private List<Exame> _exames;

    /**
     * Attaches an empty ORMLite foreign collection to this object, then clears it and adds the
     * given exames. On a foreign collection, clear and add act on the database rows of this id, so
     * the id must be set first. An SQLException is logged and rethrown.
     */
    public void set_exames(List<Exame> _exames) {
        try {
            // This DAO is used only to attach the empty collection to this instance.
            Dao<ExameOcupacional, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ExameOcupacional.class);
            dao.assignEmptyForeignCollection(this, "exames");
            exames.clear();
            // Each item goes into the database collection under this id.
            exames.addAll(_exames);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new IllegalStateException(e);
        }
    }

    public Date getDataAso() {
        return dataAso;
    }

    public LazyForeignCollection<Exame, UUID> getExames() {
        return exames;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Trabalhador getMedicoAso() {
        return medicoAso;
    }

    public Trabalhador getMedicoPcmso() {
        return medicoPcmso;
    }

    public Integer getResultadoAso() {
        return resultadoAso;
    }

    public Integer getTipoExame() {
        return tipoExame;
    }

    public Trabalhador getTrabalhador() {
        return trabalhador;
    }

    public Long getVersao() {
        return versao;
    }

    public List<Exame> get_exames() {
        return _exames;
    }

    public void setDataAso(Date dataAso) {
        this.dataAso = dataAso;
    }

    /**
     * READ_ONLY keeps Jackson from using this setter on input; ORMLite or callers set the
     * collection.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setExames(LazyForeignCollection<Exame, UUID> exames) {
        this.exames = exames;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setMedicoAso(Trabalhador medicoAso) {
        this.medicoAso = medicoAso;
    }

    public void setMedicoPcmso(Trabalhador medicoPcmso) {
        this.medicoPcmso = medicoPcmso;
    }

    public void setResultadoAso(Integer resultadoAso) {
        this.resultadoAso = resultadoAso;
    }

    public void setTipoExame(Integer tipoExame) {
        this.tipoExame = tipoExame;
    }

    public void setTrabalhador(Trabalhador trabalhador) {
        this.trabalhador = trabalhador;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
