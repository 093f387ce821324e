/*
 * Holds one AgenteCausador record, used both as the JSON shape read from the server and as a row
 * of the local ORMLite table cat_agente_causador. Jackson skips unknown properties when reading
 * and leaves out null fields when writing. AgenteCausadorService fills descricaoDetalheNormalizado
 * before each upsert, and the largest versao in the table decides what is fetched next.
 */
package br.com.ixvetor.nr18.cat_tabela;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "cat_agente_causador")
public class AgenteCausador implements Serializable {

    /**
     * Column names for building queries; each matches its field name, which ORMLite uses as the
     * column name by default.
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
     * Primary key taken from the server, so createOrUpdate replaces a row with the same id instead
     * of adding a copy.
     */
    @DatabaseField(id = true)
    private Long id;
    /**
     * Descrição e detalhe no formato "descricao. detalhe", sem acentuação.
     */
    @DatabaseField
    private String descricaoDetalheNormalizado;

    @DatabaseField
    private String tipo;

    /**
     * New objects start as TRUE; a value in the JSON replaces it when present.
     */
    @DatabaseField
    private Boolean ativo = Boolean.TRUE;

    /**
     * Set to the moment the object is built, in epoch milliseconds, and kept if the JSON has no
     * versao; the table's MAX of this column becomes the starting point of the next sync.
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

    public String getTipo() {
        return tipo;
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

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
