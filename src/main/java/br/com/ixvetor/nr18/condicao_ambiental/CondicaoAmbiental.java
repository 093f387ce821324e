/*
 * Persists and serializes one environmental-condition record: ORMLite maps the fields to the
 * condicao_ambiental table, and Jackson maps the same object to and from JSON. The two child sets
 * are database-backed lazy collections, and each has a twin list field that uses the same JSON
 * name. Outgoing JSON reads the lazy collection, while incoming JSON lands on the list-typed
 * property. The underscore setters write a child list straight into the database through a fresh
 * collection, so the record's id must already be set. Resumo holds display totals that are neither
 * stored nor serialized, and nothing in this class fills them.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.ghe.Ghe;
import br.com.ixvetor.utils.Crashlytics;

import com.fasterxml.jackson.annotation.JsonIgnore;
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

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "condicao_ambiental")
public class CondicaoAmbiental implements Serializable {
    /**
     * Column names exposed for query builders. They must match the field names below, because
     * those fields use ORMLite's default column naming.
     */
    public static final String COLUNA_ATIVO = "ativo";
    public static final String COLUNA_EXPORTADO = "exportado";
    public static final String COLUNA_VERSAO = "versao";

    /**
     * Stored as epoch milliseconds in a numeric column rather than as a formatted date.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataCriacao;

    /**
     * Stored as the GHE's id in column gheId. Because of foreignAutoRefresh, the whole GHE is
     * loaded when this record is read, so getGhe returns a populated object.
     */
    @DatabaseField(columnName = "gheId", foreign = true, foreignAutoRefresh = true)
    private Ghe ghe;

    /**
     * The primary key is supplied by the caller, not generated. It must be set before either
     * underscore setter runs, because the child rows are linked to it.
     */
    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private String observacao;

    /**
     * Project, sector and user work the same way as gheId: each is stored as an id column and
     * auto-refreshed when the record is read.
     */
    @DatabaseField(columnName = "idProjeto", foreign = true, foreignAutoRefresh = true)
    private Obra projeto;

    @DatabaseField(columnName = "idSetor", foreign = true, foreignAutoRefresh = true)
    private Setor setor;

    @DatabaseField(columnName = "idUsuario", foreign = true, foreignAutoRefresh = true)
    private Usuario usuario;

    /**
     * Defaults to true for every new instance, including one that Jackson builds from JSON that
     * omits the field.
     */
    @DatabaseField
    private boolean ativo = true;

    /**
     * Defaults to the instance's creation time in milliseconds, so every new object gets a fresh
     * value until setVersao overwrites it. CondicaoAmbientalAPI.listarPorProjeto sends a Long
     * under the same name.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * Starts false, and the list adapter shows its not-synced icon for as long as it stays false.
     */
    @DatabaseField
    private boolean exportado = false;

    /**
     * Database-backed child rows. They are serialized under this name but ignored on input, where
     * the list property below claims the same JSON name.
     */
    @ForeignCollectionField
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<CondicaoAmbientalFatorRisco, UUID> condicaoAmbientalFatoresRisco;

    /**
     * Input-only twin of the collection above, sharing its JSON name. It is never synced with the
     * lazy collection.
     */
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "condicaoAmbientalFatoresRisco")
    private List<CondicaoAmbientalFatorRisco> _condicaoAmbientalFatoresRisco;

    /**
     * Same split as the risk factors: the lazy collection goes out in JSON, and the list-typed
     * property takes the array on input.
     */
    @ForeignCollectionField
    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<CondicaoAmbientalTrabalhador, UUID> condicaoAmbientalTrabalhadores;

    @JsonManagedReference
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY, value = "condicaoAmbientalTrabalhadores")
    private List<CondicaoAmbientalTrabalhador> _condicaoAmbientalTrabalhadores;

    /**
     * Display-only totals that are not a database column and are excluded from JSON. The defaults
     * keep the adapter from receiving null text or counts.
     */
    @JsonIgnore
    private Resumo resumo = new Resumo();

    /**
     * Binds a fresh foreign collection to this entity and writes the given children through it.
     * ORMLite stores the items added to a foreign collection, so a valid id has to be set first. A
     * null list throws on addAll. A SQLException is logged and rethrown unchecked, and some of the
     * children may already be stored.
     */
    public void set_condicaoAmbientalFatoresRisco(List<CondicaoAmbientalFatorRisco> condicaoAmbientalFatorRisco) {
        try {
            // A DAO is created on every call from the shared helper's connection source.
            final Dao<CondicaoAmbiental, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class);
            dao.assignEmptyForeignCollection(this, "condicaoAmbientalFatoresRisco");
            // clear() on a database-backed collection removes the rows currently linked to this
            // record, so the given list replaces the stored children instead of adding to them.
            this.condicaoAmbientalFatoresRisco.clear();
            this.condicaoAmbientalFatoresRisco.addAll(condicaoAmbientalFatorRisco);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same steps as set_condicaoAmbientalFatoresRisco, applied to the worker rows: linked rows are
     * cleared, each given worker is inserted, and a SQLException is logged and rethrown unchecked.
     */
    public void set_condicaoAmbientalTrabalhadores(List<CondicaoAmbientalTrabalhador> condicaoAmbientalTrabalhador) {
        try {
            final Dao<CondicaoAmbiental, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class);
            dao.assignEmptyForeignCollection(this, "condicaoAmbientalTrabalhadores");
            this.condicaoAmbientalTrabalhadores.clear();
            this.condicaoAmbientalTrabalhadores.addAll(condicaoAmbientalTrabalhador);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Null until ORMLite loads this record or an underscore setter assigns a collection. Iterating
     * it runs queries against the database.
     */
    public LazyForeignCollection<CondicaoAmbientalFatorRisco, UUID> getCondicaoAmbientalFatoresRisco() {
        return condicaoAmbientalFatoresRisco;
    }

    public LazyForeignCollection<CondicaoAmbientalTrabalhador, UUID> getCondicaoAmbientalTrabalhadores() {
        return condicaoAmbientalTrabalhadores;
    }

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public Ghe getGhe() {
        return ghe;
    }

    public UUID getId() {
        return id;
    }

    public String getObservacao() {
        return observacao;
    }

    public Obra getProjeto() {
        return projeto;
    }

    public Resumo getResumo() {
        return resumo;
    }

    public Setor getSetor() {
        return setor;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public Long getVersao() {
        return versao;
    }

    /**
     * Nothing in this class assigns this field, because the underscore setter writes to the lazy
     * collection instead.
     */
    public List<CondicaoAmbientalFatorRisco> get_condicaoAmbientalFatoresRisco() {
        return _condicaoAmbientalFatoresRisco;
    }

    public List<CondicaoAmbientalTrabalhador> get_condicaoAmbientalTrabalhadores() {
        return _condicaoAmbientalTrabalhadores;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public boolean isExportado() {
        return exportado;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    /**
     * Marked READ_ONLY so Jackson does not use this setter on input, leaving the incoming array to
     * the list-typed property.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setCondicaoAmbientalFatoresRisco(LazyForeignCollection<CondicaoAmbientalFatorRisco, UUID> condicaoAmbientalFatoresRisco) {
        this.condicaoAmbientalFatoresRisco = condicaoAmbientalFatoresRisco;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setCondicaoAmbientalTrabalhadores(LazyForeignCollection<CondicaoAmbientalTrabalhador, UUID> condicaoAmbientalTrabalhadores) {
        this.condicaoAmbientalTrabalhadores = condicaoAmbientalTrabalhadores;
    }

    public void setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setGhe(Ghe ambiente) {
        this.ghe = ambiente;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public void setProjeto(Obra projeto) {
        this.projeto = projeto;
    }

    @JsonIgnore
    public void setResumo(Resumo resumo) {
        this.resumo = resumo;
    }

    public void setSetor(Setor setor) {
        this.setor = setor;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its enclosing record. Counts
     * start at zero and texts start empty.
     */
    class Resumo implements Serializable {
        private String funcoes = "";
        private String riscos = "";
        private Integer qtdeTrabalhador = 0;
        private Integer qtdeEpc = 0;
        private Integer qtdeEpi = 0;

        public String getFuncoes() {
            return funcoes;
        }

        public Integer getQtdeEpc() {
            return qtdeEpc;
        }

        public Integer getQtdeEpi() {
            return qtdeEpi;
        }

        public Integer getQtdeTrabalhador() {
            return qtdeTrabalhador;
        }

        public String getRiscos() {
            return riscos;
        }

        public void setFuncoes(String funcoes) {
            this.funcoes = funcoes;
        }

        public void setQtdeEpc(Integer qtdeEpc) {
            this.qtdeEpc = qtdeEpc;
        }

        public void setQtdeEpi(Integer qtdeEpi) {
            this.qtdeEpi = qtdeEpi;
        }

        public void setQtdeTrabalhador(Integer qtdeTrabalhador) {
            this.qtdeTrabalhador = qtdeTrabalhador;
        }

        public void setRiscos(String riscos) {
            this.riscos = riscos;
        }
    }
}
