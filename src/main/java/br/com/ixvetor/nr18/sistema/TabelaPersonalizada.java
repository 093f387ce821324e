/*
 * Row model for one entry of a custom lookup table, mapped both to the local ORMLite table and to
 * the JSON the server returns. Every row names the table it belongs to in the tabela column, and
 * the service filters and replaces rows by that column.
 */
package br.com.ixvetor.nr18.sistema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

/**
 * Unknown JSON fields are ignored so extra server fields don't break parsing, and null fields are
 * omitted when serializing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "tabela_personalizada")
public class TabelaPersonalizada implements Serializable {

    //region Constantes
    public static final String COLUNA_TABELA = "tabela";
    /**
     * The three table names the service syncs; each is sent as the URL path segment and stored in
     * the tabela column of the rows it returns.
     */
    public static final String TABELA_ATUACAO_EMPRESA = "cf_atuacao_da_empresa";
    public static final String TABELA_NUMERO_COLABORADORES = "cf_numero_de_colaboradores";
    public static final String TABELA_CARGO = "cf_cargo_1";
    //endregion

    //region Propriedades
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Column named by COLUNA_TABELA; the local query and the delete run before each reimport both
     * match on it.
     */
    @DatabaseField
    private String tabela;

    @DatabaseField
    private String tipo;

    @DatabaseField
    private String valor;
    //endregion

    //region Getters
    public UUID getId() {
        return id;
    }

    public String getTabela() {
        return tabela;
    }

    public String getTipo() {
        return tipo;
    }

    public String getValor() {
        return valor;
    }
    //endregion

    //region Setters
    public void setId(UUID id) {
        this.id = id;
    }

    public void setTabela(String tabela) {
        this.tabela = tabela;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
    //endregion
}
