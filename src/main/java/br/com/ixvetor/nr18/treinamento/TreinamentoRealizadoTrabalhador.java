/*
 * Persists and serializes one worker's record within a completed training, together with its day
 * rows (TreinamentoRealizadoTrabalhadorData), using ORMLite for the local table and Jackson for
 * JSON. Outgoing JSON carries the lazy trabalhadorDatas collection. Incoming JSON under the same
 * name goes to setTrabalhadorDatasWriter, which first inserts the signatures the rows point to and
 * then either holds the rows until an id is set or replaces the stored rows. setId replays held
 * rows, so JSON may supply the id before or after the rows.
 */
package br.com.ixvetor.nr18.treinamento;

import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;

import com.fasterxml.jackson.annotation.JsonBackReference;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "treinamento_realizado_trabalhador")
public class TreinamentoRealizadoTrabalhador implements Serializable {
    public static final String COLUNA_ID_TREINAMENTO_REALIZADO = "idTreinamentoRealizado";
    public static final String COLUNA_ID = "id";
    public static final String COLUNA_RENOVADO = "renovado";
    public static final String COLUNA_EXCLUIDO = "excluidoEm";
    public static final String COLUNA_ID_ASSINATURA = "idAssinatura";
    public static final String COLUNA_CAMINHO_FOTO = "caminhoFoto";
    public static final String COLUNA_CAMINHO_ARQUIVO = "caminhoArquivo";

    /**
     * Primary key with no generator, so callers or incoming JSON must set it; while it is null,
     * incoming day rows are only held in trabalhadorDatasWriter.
     */
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Deletion marker stored as epoch milliseconds; a non-null value marks the record deleted
     * while its row stays in the table.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    @DatabaseField(foreign = true, columnName = "idTrabalhador")
    private Trabalhador trabalhador;

    /**
     * Auto refreshed on query so setTrabalhadorDatasWriter can read isExportado from the stored
     * parent; JsonBackReference keeps it out of JSON output.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUNA_ID_TREINAMENTO_REALIZADO)
    @JsonBackReference
    private TreinamentoRealizado treinamentoRealizado;

    /**
     * ORMLite fills this lazy collection, and each iteration queries the day table by
     * idTreinamentoRealizadoTrabalhador. READ_ONLY means it is written to JSON but never set from
     * it.
     */
    @ForeignCollectionField
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @JsonManagedReference
    private LazyForeignCollection<TreinamentoRealizadoTrabalhadorData, UUID> trabalhadorDatas;

    /**
     * Receives the incoming JSON "trabalhadorDatas" array; it holds rows only while id is null,
     * and setId empties it when they are applied.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "trabalhadorDatas")
    private List<TreinamentoRealizadoTrabalhadorData> trabalhadorDatasWriter;

    @DatabaseField
    private String caminhoFoto;

    /**
     * Read-only column on the same idTrabalhador column as trabalhador; getTrabalhador uses it to
     * build a stub when the foreign object is missing.
     */
    @DatabaseField(readOnly = true)
    @Deprecated
    private UUID idTrabalhador;

    /**
     * Defaults to creation time in epoch milliseconds until setVersao overwrites it.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    @DatabaseField
    private Integer tipo;

    @DatabaseField
    private Boolean aprovado = true;

    @DatabaseField
    private boolean renovado;

    @DatabaseField
    private double horasFalta;

    @DatabaseField
    private boolean signedEveryDay = false;

    public Boolean getAprovado() {
        return aprovado;
    }

    public String getCaminhoFoto() {
        return caminhoFoto;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public double getHorasFalta() {
        return horasFalta;
    }

    public UUID getId() {
        return id;
    }

    @Deprecated
    public UUID getIdTrabalhador() {
        return idTrabalhador;
    }

    public Integer getTipo() {
        return tipo;
    }

    /**
     * When the foreign object is absent, builds a Trabalhador carrying only idTrabalhador and
     * caches it, so later calls, equals and hashCode see the same stub; returns null when both are
     * null.
     */
    public Trabalhador getTrabalhador() {
        if (trabalhador == null && idTrabalhador != null) {
            trabalhador = new Trabalhador();
            trabalhador.setId(idTrabalhador);
        }
        return trabalhador;
    }

    public LazyForeignCollection<TreinamentoRealizadoTrabalhadorData, UUID> getTrabalhadorDatas() {
        return trabalhadorDatas;
    }

    public List<TreinamentoRealizadoTrabalhadorData> getTrabalhadorDatasWriter() {
        return trabalhadorDatasWriter;
    }

    /**
     * Returns a new list, never null: empty when the collection was never assigned, otherwise
     * every row whose excluidoEm is null, in collection order. Each call runs a query through the
     * lazy collection.
     */
    public List<TreinamentoRealizadoTrabalhadorData> getTrabalhadorDatasAtivas() {
        List<TreinamentoRealizadoTrabalhadorData> treinamentoRealizadoTrabalhadorDatas = new ArrayList<>();

        if (this.trabalhadorDatas != null) {
            for (TreinamentoRealizadoTrabalhadorData trabalhadorData :  trabalhadorDatas) {
                if (trabalhadorData.getExcluidoEm() == null) {
                    treinamentoRealizadoTrabalhadorDatas.add(trabalhadorData);
                }
            }
        }
        return treinamentoRealizadoTrabalhadorDatas;
    }

    public TreinamentoRealizado getTreinamentoRealizado() {
        return treinamentoRealizado;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isRenovado() {
        return renovado;
    }

    public boolean isSignedEveryDay() {
        return signedEveryDay;
    }

    public void setAprovado(Boolean aprovado) {
        this.aprovado = aprovado;
    }

    public void setCaminhoFoto(String caminhoFoto) {
        this.caminhoFoto = caminhoFoto;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setHorasFalta(double horasFalta) {
        this.horasFalta = horasFalta;
    }

    /**
     * Replays rows held by setTrabalhadorDatasWriter. The field is nulled first so the replay
     * starts clean and nothing stays held if the stored training is unexported. Example: JSON sets
     * trabalhadorDatas, then id; the first call holds the list, this one applies it.
     */
    public void setId(UUID id) {
        this.id = id;
        if (id != null && trabalhadorDatasWriter != null) {
            List<TreinamentoRealizadoTrabalhadorData> pendentes = trabalhadorDatasWriter;
            trabalhadorDatasWriter = null;
            setTrabalhadorDatasWriter(pendentes);
        }
    }

    @Deprecated
    public void setIdTrabalhador(UUID idTrabalhador) {
        this.idTrabalhador = idTrabalhador;
    }

    public void setRenovado(boolean renovado) {
        this.renovado = renovado;
    }

    public void setSignedEveryDay(boolean signedEveryDay) {
        this.signedEveryDay = signedEveryDay;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    public void setTrabalhador(Trabalhador trabalhador) {
        this.trabalhador = trabalhador;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setTrabalhadorDatas(LazyForeignCollection<TreinamentoRealizadoTrabalhadorData, UUID> trabalhadorDatas) {
        this.trabalhadorDatas = trabalhadorDatas;
    }

    public void setTreinamentoRealizado(TreinamentoRealizado treinamentoRealizado) {
        this.treinamentoRealizado = treinamentoRealizado;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

    /**
     * Identity is the pair of training and worker, not id, so two records for the same worker in
     * the same training are equal even with different ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TreinamentoRealizadoTrabalhador that = (TreinamentoRealizadoTrabalhador) o;

        if (!Objects.equals(treinamentoRealizado, that.treinamentoRealizado))
            return false;
        return Objects.equals(getTrabalhador(), that.getTrabalhador());
    }

    @Override
    public int hashCode() {
        int result = treinamentoRealizado != null ? treinamentoRealizado.hashCode() : 0;
        result = 31 * result + (getTrabalhador() != null ? getTrabalhador().hashCode() : 0);
        return result;
    }

    /**
     * Inserts each referenced Assinatura that has an id but is not yet in its table, so the rows'
     * idAssinatura points at an existing row. Rows without a signature or signature id are
     * skipped, a null list does nothing, and existing signatures are not updated.
     */
    public void inserirAssinaturasPendentes(List<TreinamentoRealizadoTrabalhadorData> trabalhadorDatas) throws SQLException {
        if (trabalhadorDatas == null) {
            return;
        }

        Dao<Assinatura, UUID> assinaturaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
        for (TreinamentoRealizadoTrabalhadorData trabalhadorData : trabalhadorDatas) {
            if (trabalhadorData.getAssinatura() != null && trabalhadorData.getAssinatura().getId() != null) {
                if (!assinaturaDao.idExists(trabalhadorData.getAssinatura().getId())) {
                    assinaturaDao.create(trabalhadorData.getAssinatura());
                }
            }
        }
    }

    /**
     * Signatures are inserted in every case. Without an id the list is held for setId. With an id,
     * if the stored record's training exists and is not exported the incoming rows are ignored;
     * otherwise, including when no stored row exists, the collection is rebuilt. Any SQLException
     * is logged and swallowed.
     */
    public void setTrabalhadorDatasWriter(List<TreinamentoRealizadoTrabalhadorData> datas) {
        try {
            inserirAssinaturasPendentes(datas);

            if (getId() == null) {
                this.trabalhadorDatasWriter = datas;
                return;
            }

            Dao<TreinamentoRealizadoTrabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoTrabalhador.class);
            TreinamentoRealizadoTrabalhador entity = dao.queryForId(getId());
            // Local records whose training has not been exported yet are kept as they are
            if (entity != null && entity.getTreinamentoRealizado() != null && !entity.getTreinamentoRealizado().isExportado()) {
                return;
            }

            // Binds a new collection to this object; clear then deletes its stored day rows and
            // addAll creates the incoming ones, so a null list leaves the record with no rows.
            dao.assignEmptyForeignCollection(this, "trabalhadorDatas");
            this.trabalhadorDatas.clear();
            if (datas != null) {
                this.trabalhadorDatas.addAll(datas);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }
}
