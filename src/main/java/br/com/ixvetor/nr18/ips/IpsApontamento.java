/*
 * Represents one observation inside an IPS, stored as an ORMLite row in ips_apontamento and
 * exchanged as JSON. It points back to its parent Ips and owns two lazy child collections, desvios
 * and terceiros. Each collection is exposed read-only to JSON output and filled from JSON input
 * through set_desvios or set_terceiros, which insert the items through ORMLite. A Resumo holds
 * counters that are neither persisted nor serialized and start at zero.
 */
package br.com.ixvetor.nr18.ips;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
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
 * Same JSON rules as Ips: null fields are left out and unknown incoming fields are skipped.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "ips_apontamento")
public class IpsApontamento implements Serializable {

    public static final String COLUNA_ID = "id";

    @DatabaseField(dataType= DataType.DATE_LONG)
    private Date dataHora;

    /**
     * desvios and terceiros each pair a READ_ONLY lazy collection for output with a WRITE_ONLY
     * list under the same JSON name for input.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<IpsDesvio, UUID> desvios;

    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "desvios")
    private List<IpsDesvio> _desvios;

    @DatabaseField(id = true)
    private UUID id;

    /** Ips no qual esse apontamento foi feito. */
    @JsonBackReference
    @DatabaseField(columnName = "idIps", foreign = true, foreignAutoRefresh = true)
    private Ips ips;

    /**
     * It is boxed, so it stays null when no value was given.
     */
    @DatabaseField
    private Integer qtdeEfetivosObservados;

    @DatabaseField
    private boolean positivo;

    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ForeignCollectionField
    private LazyForeignCollection<IpsApontamentoTerceiro, UUID> terceiros;

    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "terceiros")
    private List<IpsApontamentoTerceiro> _terceiros;

    //Resumo do Apontamento

    @JsonIgnore
    private Resumo resumo;

    /**
     * Resumo is created here because its field is neither a database column nor a JSON property,
     * so no loader fills it. Instances built by ORMLite or Jackson still get a zeroed summary this
     * way.
     */
    public IpsApontamento() {
        this.resumo = new Resumo();
        this.positivo = false;
    }

    public Date getDataHora() {
        return dataHora;
    }

    public LazyForeignCollection<IpsDesvio, UUID> getDesvios() {
        return desvios;
    }

    public UUID getId() {
        return id;
    }

    public Ips getIps() {
        return ips;
    }

    public Integer getQtdeEfetivosObservados() {
        return qtdeEfetivosObservados;
    }

    public Resumo getResumo() {
        return resumo;
    }

    public LazyForeignCollection<IpsApontamentoTerceiro, UUID> getTerceiros() {
        return terceiros;
    }

    public List<IpsDesvio> get_desvios() {
        return _desvios;
    }

    public List<IpsApontamentoTerceiro> get_terceiros() {
        return _terceiros;
    }

    public boolean isPositivo() {
        return positivo;
    }

    public void setDataHora(Date dataHora) {
        this.dataHora = dataHora;
    }

    /**
     * READ_ONLY keeps Jackson from writing into the lazy collection that ORMLite manages.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setDesvios(LazyForeignCollection<IpsDesvio, UUID> desvios) {
        this.desvios = desvios;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIps(Ips ips) {
        this.ips = ips;
    }

    public void setPositivo(boolean positivo) {
        this.positivo = positivo;
    }

    public void setQtdeEfetivosObservados(Integer qtdeEfetivosObservados) {
        this.qtdeEfetivosObservados = qtdeEfetivosObservados;
    }

    @JsonIgnore
    public void setResumo(Resumo resumo) {
        this.resumo = resumo;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setTerceiros(LazyForeignCollection<IpsApontamentoTerceiro, UUID> terceiros) {
        this.terceiros = terceiros;
    }

    /**
     * Follows the same steps as Ips.set_apontamentos: attach an empty foreign collection, clear
     * it, and add the received desvios, which inserts them linked to this apontamento. An
     * SQLException is logged and rethrown as a RuntimeException, and a null list fails in addAll.
     */
    public void set_desvios(List<IpsDesvio> desvios) {
        try {
            DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class)
                    .assignEmptyForeignCollection(this, "desvios");
            this.desvios.clear();
            this.desvios.addAll(desvios);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same steps as set_desvios, applied to the terceiros collection.
     */
    public void set_terceiros(List<IpsApontamentoTerceiro> terceiros) {
        try {
            DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class)
                    .assignEmptyForeignCollection(this, "terceiros");
            this.terceiros.clear();
            this.terceiros.addAll(terceiros);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Resumo is an inner class, not a static one, so each Resumo keeps a reference to its
     * IpsApontamento, and Java serialization of a Resumo also writes that apontamento.
     */
    public class Resumo implements Serializable{

        private Integer qtdeEfetivosDesvios, qtdeTerceirosDesvios, qtdeTerceirosObservados;

        /**
         * All three counters start at zero, so the getters return null only after a setter is
         * passed null.
         */
        public Resumo(){
            qtdeEfetivosDesvios = 0;
            qtdeTerceirosObservados = 0;
            qtdeTerceirosDesvios = 0;
        }

        public Integer getQtdeEfetivosDesvios() {
            return qtdeEfetivosDesvios;
        }

        public Integer getQtdeTerceirosDesvios() {
            return qtdeTerceirosDesvios;
        }

        public Integer getQtdeTerceirosObservados() {
            return qtdeTerceirosObservados;
        }

        public void setQtdeEfetivosDesvios(Integer qtdeEfetivosDesvios) {
            this.qtdeEfetivosDesvios = qtdeEfetivosDesvios;
        }

        public void setQtdeTerceirosDesvios(Integer qtdeTerceirosDesvios) {
            this.qtdeTerceirosDesvios = qtdeTerceirosDesvios;
        }

        public void setQtdeTerceirosObservados(Integer qtdeTerceirosObservados) {
            this.qtdeTerceirosObservados = qtdeTerceirosObservados;
        }
    }
}
