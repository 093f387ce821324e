/*
 * Holds one Cid10 entry, used as the JSON shape read from the server and as a row of the local
 * ORMLite table cat_cid. Cid10Service fills descricaoNormalizada before each upsert and uses the
 * largest versao to choose what to fetch next.
 */
package br.com.ixvetor.nr18.cat_tabela;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "cat_cid")
public class Cid10 implements Serializable {

    /**
     * Column names for queries; each equals its field name, which is ORMLite's default column
     * name.
     */
    static public final String COLUNA_DESCRICAO_NORMALIZADA = "descricaoNormalizada";
    static public final String COLUNA_ATIVO = "ativo";
    /**
     * Server-assigned key that createOrUpdate matches on.
     */
    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String codigo;
    @DatabaseField
    private String descricao;

    /**
     * Descrição sem acentuação.
     */
    @DatabaseField
    private String descricaoNormalizada;

    @DatabaseField
    private Boolean ativo = Boolean.TRUE;

    /**
     * Construction time in epoch milliseconds unless the JSON sets versao; the table's MAX of this
     * column becomes the starting point of the next sync.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    public Boolean getAtivo() {
        return ativo;
    }

    public String getCodigo() {
        return codigo;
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

    public void setCodigo(String codigo) {
        this.codigo = codigo;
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
