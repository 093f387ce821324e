/*
 * Risk-factor entity that Jackson fills from the server's JSON and ORMLite persists in the
 * fator_risco table. Unknown JSON properties are ignored, and null fields are left out when the
 * object is serialized. A JSON field that is absent leaves the default from the field initializer
 * in place.
 */
package br.com.ixvetor.nr18.fator_risco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "fator_risco", daoClass = FatorRiscoDao.class)
public class FatorRisco implements Serializable {

    /**
     * These column names match the field names, because ORMLite uses a field's name as its column
     * name by default.
     */
    public static final String COLUNA_ID = "id", COLUNA_NOME = "nome", COLUNA_NOME_NORMALIZADO = "nomeNormalizado", COLUNA_CODIGO = "codigo", COLUNA_GRUPO = "nomeGrupo", COLUNA_ATIVO = "ativo";

    /**
     * The key is not generated locally. It comes with the data, so createOrUpdate matches rows by
     * it.
     */
    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private String nome;

    /**
     * The services fill this from nome with accents removed, just before saving.
     */
    @DatabaseField
    private String nomeNormalizado;

    @DatabaseField
    private String codigo;

    @DatabaseField
    private String codigoGrupo;

    @DatabaseField
    private String nomeGrupo;

    @DatabaseField
    private boolean ativo = true;

    /**
     * Defaults to the time of object creation in milliseconds. A versao present in the JSON
     * overwrites it, and the DAO's MAX over this column is what later updates send.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    public FatorRisco() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNomeNormalizado() {
        return nomeNormalizado;
    }

    public void setNomeNormalizado(String nomeNormalizado) {
        this.nomeNormalizado = nomeNormalizado;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigoGrupo() {
        return codigoGrupo;
    }

    public void setCodigoGrupo(String codigoGrupo) {
        this.codigoGrupo = codigoGrupo;
    }

    public String getNomeGrupo() {
        return nomeGrupo;
    }

    public void setNomeGrupo(String nomeGrupo) {
        this.nomeGrupo = nomeGrupo;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public Long getVersao() {
        return versao;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
