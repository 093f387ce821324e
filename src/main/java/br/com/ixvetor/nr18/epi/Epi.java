/*
 * Persists one PPE catalog item in the epi table through ORMLite and maps it to and from JSON with
 * Jackson. Unknown JSON properties are ignored, and null fields are left out when writing. The id
 * is assigned from outside, not generated. versao defaults to the creation time, and
 * EpiDao.ultimaVersao reads it back as MAX(versao).
 */
package br.com.ixvetor.nr18.epi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "epi", daoClass = EpiDao.class)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Epi implements Serializable {

    /**
     * These column names are used by queries, such as EpiDao filtering on ativo and counting by
     * id.
     */
    public static final String COLUNA_ID = "id";
    public static final String COLUNA_ATIVO = "ativo";
    public static final String COLUNA_VALIDADE = "validade";
    public static final String COLUNA_DESCRICAO = "descricao";
    public static final String COLUNA_REFERENCIA = "referencia";
    public static final String COLUNA_CA = "ca";
    public static final String COLUNA_EQUIPAMENTO_NORMALIZADO = "equipamentoNormalizado";
    /**
     * Comma-separated names of every persisted field except equipamentoNormalizado.
     */
    public static final String CAMPOS = "id,ativo,versao,ca,validade,situacao,fornecedorRazaoSocial,equipamento,descricao,referencia";
    /**
     * Primary key set by the caller or the JSON source. ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    private Long id;
    /**
     * New instances start active. EpiDao.contarAtivos counts only rows where this is true.
     */
    @DatabaseField
    private boolean ativo = true;
    @DatabaseField
    private String referencia;
    /**
     * Stored as a String, so the database does no date parsing or ordering on it.
     */
    @DatabaseField
    private String validade;
    @DatabaseField
    private String fornecedorRazaoSocial;
    @DatabaseField
    private String descricao;
    /**
     * Defaults to the current epoch milliseconds at construction, so a locally built object
     * already has a nonzero version.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();
    /**
     * A nullable Integer, so an absent CA is stored as null rather than 0.
     */
    @DatabaseField
    private Integer ca;
    @DatabaseField
    private String equipamento;
    @DatabaseField
    private String situacao;
    @DatabaseField
    private String equipamentoNormalizado;

    public Integer getCa() {

        return ca;
    }

    public String getDescricao() {

        return descricao;
    }

    public String getEquipamento() {

        return equipamento;
    }

    public String getEquipamentoNormalizado() {

        return equipamentoNormalizado;
    }

    public String getFornecedorRazaoSocial() {

        return fornecedorRazaoSocial;
    }

    public Long getId() {

        return id;
    }

    public String getReferencia() {

        return referencia;
    }

    public String getSituacao() {

        return situacao;
    }

    public String getValidade() {

        return validade;
    }

    public Long getVersao() {

        return versao;
    }

    public boolean isAtivo() {

        return ativo;
    }

    public void setAtivo(boolean ativo) {

        this.ativo = ativo;
    }

    public void setCa(Integer ca) {

        this.ca = ca;
    }

    public void setDescricao(String descricao) {

        this.descricao = descricao;
    }

    public void setEquipamento(String equipamento) {

        this.equipamento = equipamento;
    }

    public void setEquipamentoNormalizado(String equipamentoNormalizado) {

        this.equipamentoNormalizado = equipamentoNormalizado;
    }

    public void setFornecedorRazaoSocial(String fornecedorRazaoSocial) {

        this.fornecedorRazaoSocial = fornecedorRazaoSocial;
    }

    public void setId(Long id) {

        this.id = id;
    }

    public void setReferencia(String referencia) {

        this.referencia = referencia;
    }

    public void setSituacao(String situacao) {

        this.situacao = situacao;
    }

    public void setValidade(String validade) {

        this.validade = validade;
    }

    public void setVersao(Long versao) {

        this.versao = versao;
    }

}
