/*
 * Holds one NaturezaLesao record, both the JSON form read from the server and a row of the local
 * ORMLite table cat_natureza_lesao. Unknown JSON properties are ignored on reading, and null
 * fields are left out on writing.
 */
package br.com.ixvetor.nr18.cat_tabela;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "cat_natureza_lesao")
public class NaturezaLesao implements Serializable {

    /**
     * Column names for queries; each matches its field name, which ORMLite uses as the column name
     * by default.
     */
    static public final String COLUNA_DESCRICAO = "descricao";
    static public final String COLUNA_DETALHE = "detalhe";
    static public final String COLUNA_DESCRICAO_DETALHE_NORMALIZADO = "descricaoDetalheNormalizado";
    static public final String COLUNA_ATIVO = "ativo";
    static public final String COLUNA_ID = "id";
    @DatabaseField
    private String descricao;
    @DatabaseField
    private String detalhe;
    /**
     * Primary key of the table, the field ORMLite uses for lookups and updates.
     */
    @DatabaseField(id = true)
    private Long id;

    /**
     * Descrição e detalhe normalizados, sem acentuação.
     */
    @DatabaseField
    private String descricaoDetalheNormalizado;

    /**
     * Starts as TRUE for new objects; the JSON value replaces it when present.
     */
    @DatabaseField
    private Boolean ativo = Boolean.TRUE;

    /**
     * Set to the construction time in epoch milliseconds; a versao in the JSON replaces it.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    public Boolean getAtivo() {
        return ativo;
    }


    public String getDescricao() {
        return descricao;
    }

    public String getDescricaoDetalheNormalizado() {
        return descricaoDetalheNormalizado;
    }

    public String getDetalhe() {
        return detalhe;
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

    public void setDescricaoDetalheNormalizado(String descricaoDetalheNormalizado) {
        this.descricaoDetalheNormalizado = descricaoDetalheNormalizado;
    }

    public void setDetalhe(String detalhe) {
        this.detalhe = detalhe;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
