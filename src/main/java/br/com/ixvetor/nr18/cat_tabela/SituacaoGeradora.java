/*
 * Describes one row of the cat_situacao_geradora table, which ORMLite stores and Jackson fills
 * from the server's JSON. When serialised, null fields are left out, and unknown JSON properties
 * are ignored. The service sets descricaoNormalizada before saving each row, and the search screen
 * matches against it.
 */
package br.com.ixvetor.nr18.cat_tabela;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "cat_situacao_geradora")
public class SituacaoGeradora implements Serializable {

    /**
     * The search activities use these constants as column names in their where clauses.
     */
    public static final String COLUNA_ATIVO = "ativo";
    public static final String COLUNA_DESCRICAO = "descricao";

    /**
     * The id is not generated by the database. It comes with the object, so a row with an existing
     * id is updated in place by createOrUpdate.
     */
    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private String descricao;

    /**
     * This holds the description without accents. It is filled in before saving and is what the
     * accent-insensitive search compares against.
     */
    @DatabaseField
    private String descricaoNormalizada;

    /**
     * The version defaults to the creation time in milliseconds. The service asks the server for
     * rows newer than the largest stored value.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * New objects start out active, and both searches only return rows with ativo = true.
     */
    @DatabaseField
    private Boolean ativo = true;

    public Boolean getAtivo() {
        return ativo;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getDescricaoNormalizada() {
        return descricaoNormalizada;
    }

    public Long getId() {
        return id;
    }

    public Long getVersao() {
        return versao;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setDescricaoNormalizada(String descricaoNormalizada) {
        this.descricaoNormalizada = descricaoNormalizada;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
