/*
 * ORMLite entity for the ghe table that is also read from and written to JSON by Jackson. Incoming
 * JSON lists of ambientes and funcoes feed setters that rebuild the ORM foreign collections. Those
 * setters need BaseHelper's connection source to create a DAO. Outgoing JSON exposes the lazy ORM
 * collections instead. Equality and hash use only id, and versao and exportado get defaults when
 * an object is built.
 */
package br.com.ixvetor.nr18.ghe;

import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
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

@DatabaseTable(tableName = "ghe")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Ghe implements Serializable {

    /**
     * Comma-separated field list that names nested attributes of estabelecimento, ambientes and
     * funcoes.
     */
    public static final String FIELDS = "*,estabelecimento.id,estabelecimento.nome,ambientes.nome,ambientes.id,funcoes.descricao,funcoes.id";
    /**
     * String column names matching the excluidoEm and nome fields.
     */
    public static final String COLUMN_DELETED_AT = "excluidoEm";
    public static final String COLUMN_NAME = "nome";

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private String nome;

    @DatabaseField
    private String descricao;

    /**
     * foreignAutoRefresh loads the referenced Obra whenever a Ghe is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "idEstabelecimento")
    private Obra estabelecimento;

    /**
     * Write-only JSON property ambientes; it has no DatabaseField, so it is not stored.
     */
    @JsonManagedReference
    @JsonProperty(value = "ambientes", access = JsonProperty.Access.WRITE_ONLY)
    private List<GheAmbiente> _ambientes;

    @JsonManagedReference
    @JsonProperty(value = "funcoes", access = JsonProperty.Access.WRITE_ONLY)
    private List<GheFuncao> _funcoes;

    /**
     * Database-backed child collection, sent in JSON but never accepted from it.
     */
    @JsonManagedReference
    @ForeignCollectionField
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<GheAmbiente, UUID> ambientes;

    @JsonManagedReference
    @ForeignCollectionField
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private LazyForeignCollection<GheFuncao, UUID> funcoes;

    /**
     * Defaults to the creation time in milliseconds.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * Stored as a long of epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date excluidoEm;

    @DatabaseField
    private boolean exportado = true;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ghe ghe = (Ghe) o;

        // Two instances that both have a null id compare equal.
        return id != null ? id.equals(ghe.id) : ghe.id == null;
    }

    /**
     * Replaces the ORM collection with an empty one, then adds only entries whose ambiente is set;
     * the others are dropped. On an SQL error the failure is logged and rethrown.
     */
    public void set_ambientes(List<GheAmbiente> _ambientes) {
        try {
            Dao<Ghe, UUID> gheDAO = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ghe.class);
            gheDAO.assignEmptyForeignCollection(this, "ambientes");
            ambientes.clear();
            for (GheAmbiente gheAmbiente : _ambientes) {
                if (gheAmbiente.getAmbiente() != null) {
                    ambientes.add(gheAmbiente);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Works like set_ambientes for funcoes: the collection is replaced by an empty one, and only
     * entries with a funcao are added. SQL errors are logged and rethrown as
     * IllegalStateException.
     */
    public void set_funcoes(List<GheFuncao> _funcoes) {
        try {
            Dao<Ghe, UUID> gheDAO = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ghe.class);
            gheDAO.assignEmptyForeignCollection(this, "funcoes");
            funcoes.clear();
            for (GheFuncao gheFuncao : _funcoes) {
                if (gheFuncao.getFuncao() != null) {
                    funcoes.add(gheFuncao);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new IllegalStateException(e);
        }
    }


    public LazyForeignCollection<GheAmbiente, UUID> getAmbientes() {
        return ambientes;
    }

    public String getDescricao() {
        return descricao;
    }

    public Obra getEstabelecimento() {
        return estabelecimento;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public LazyForeignCollection<GheFuncao, UUID> getFuncoes() {
        return funcoes;
    }

    public UUID getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public Long getVersao() {
        return versao;
    }

    public List<GheAmbiente> get_ambientes() {
        return _ambientes;
    }

    public List<GheFuncao> get_funcoes() {
        return _funcoes;
    }

    @Override
    public int hashCode() {
        // Matches equals: the id's hash, or 0 when id is null.
        return id != null ? id.hashCode() : 0;
    }

    public boolean isExportado() {
        return exportado;
    }

    /**
     * Marked read-only so JSON input never sets the lazy collection directly.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setAmbientes(LazyForeignCollection<GheAmbiente, UUID> ambientes) {
        this.ambientes = ambientes;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setEstabelecimento(Obra estabelecimento) {
        this.estabelecimento = estabelecimento;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setFuncoes(LazyForeignCollection<GheFuncao, UUID> funcoes) {
        this.funcoes = funcoes;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }

    @Override
    public String toString() {
        // Leaves out both lazy collections, so printing does not iterate them.
        return "Ghe{" +
                "id=" + id +
                ", nome='" + nome + '\'' +
                ", descricao='" + descricao + '\'' +
                ", estabelecimento=" + estabelecimento +
                '}';
    }
}
