package br.com.ixvetor.nr18.cidade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A city with its state, as served by v1/cidades and kept in the local "cidade" table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "cidade")
public class Cidade implements Serializable {

    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private String nome;

    /**
     * Accent-free copy of nome that SearchableCidadeActivity searches; CidadeService fills it.
     */
    @DatabaseField
    private String nomeNormalizado;

    /**
     * Loaded with the city, so getEstado().getSigla() works right after a query.
     */
    @DatabaseField(columnName = "idEstado", foreign = true, foreignAutoRefresh = true)
    private Estado estado;

    public Estado getEstado() {
        return estado;
    }

    public Long getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getNomeNormalizado() {
        return nomeNormalizado;
    }

    public void setEstado(Estado estado) {
        this.estado = estado;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setNomeNormalizado(String nomeNormalizado) {
        this.nomeNormalizado = nomeNormalizado;
    }
}
