/*
 * Defines the ORMLite entity for the cat_parte_corpo table, which is also the Jackson type
 * returned by ParteCorpoAPI. Unknown JSON properties are ignored and null fields are left out when
 * serializing. ParteCorpoService fills descricaoDetalheNormalizado and then saves each instance by
 * its id.
 */
package br.com.ixvetor.nr18.cat_tabela;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "cat_parte_corpo")
public class ParteCorpo implements Serializable {
    public static final String COLUNA_ID = "id";
    public static final String COLUNA_DESCRICAO = "descricao";
    public static final String COLUNA_DETALHE = "detalhe";
    public static final String COLUNA_ATIVO = "ativo";
    public static final String COLUNA_DESCRICAO_DETALHE_NORMALIZADO = "descricaoDetalheNormalizado";

    /**
     * Four fixed laterality labels. Arrays.asList gives a fixed-size list, so add or remove calls
     * on it throw.
     */
    public static final List<String> LATERALIDADES = Arrays.asList("Não aplicável", "Esquerda", "Direita", "Ambas");

    /**
     * id = true makes this the primary key without generation, so the value must come from the
     * server; createOrUpdate depends on it.
     */
    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private String descricao;
    @DatabaseField
    private String detalhe;
    @DatabaseField
    private String descricaoDetalheNormalizado;

    @DatabaseField
    private Boolean ativo = true;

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
