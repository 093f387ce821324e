/*
 * ORMLite entity for the table ips_meta_mes, also mapped by Jackson, that holds twelve monthly
 * Integer values, metaJan to metaDez, for one year, user and type. Jackson ignores unknown JSON
 * properties when reading and leaves out null fields when writing. The user is kept as a foreign
 * key that is loaded automatically when a row is read.
 */
package br.com.ixvetor.nr18.ips;

import br.com.ixvetor.nr18.bean.Usuario;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "ips_meta_mes")
public class IpsMetaMes implements Serializable {
    /**
     * Column names for building queries against this table.
     */
    public static final String COLUNA_ANO = "ano";
    public static final String CAMPOS = "*,usuario.id";
    public static final String COLUNA_TIPO = "tipo";
    /**
     * The usuario foreign key is stored in the column idUsuario, so queries filtering by user must
     * use this name rather than the field name.
     */
    public static final String COLUNA_ID_USUARIO = "idUsuario";
    /**
     * A value that the tipo field can take.
     */
    public static final String TIPO_PRINCIPAL = "principal";

    /**
     * The UUID primary key is not generated here, so it must be set before the row is stored.
     */
    @DatabaseField(id = true)
    private UUID id;

    /**
     * Defaults to the millisecond clock at construction, so a new object carries a version without
     * any setter call.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * The column stores only the user's id, and foreignAutoRefresh loads the full Usuario whenever
     * a row is read.
     */
    @DatabaseField(columnName = COLUNA_ID_USUARIO, foreign = true, foreignAutoRefresh = true)
    private Usuario usuario;
    @DatabaseField
    private String tipo;

    /**
     * The year is stored as text, not as a number.
     */
    @DatabaseField
    private String ano;
    /**
     * Monthly values are Integer rather than int, so an unset month reads as null and stays
     * distinct from a target of zero.
     */
    @DatabaseField
    private Integer metaJan;
    @DatabaseField
    private Integer metaFev;
    @DatabaseField
    private Integer metaMar;
    @DatabaseField
    private Integer metaAbr;
    @DatabaseField
    private Integer metaMai;
    @DatabaseField
    private Integer metaJun;
    @DatabaseField
    private Integer metaJul;
    @DatabaseField
    private Integer metaAgo;
    @DatabaseField
    private Integer metaSet;
    @DatabaseField
    private Integer metaOut;
    @DatabaseField
    private Integer metaNov;
    @DatabaseField
    private Integer metaDez;

    /**
     * Month numbers 1 to 12 in calendar order, matching the metaJan to metaDez fields. They are
     * not used inside this class.
     */
    public static final int META_JAN = 1;
    public static final int META_FEV = 2;
    public static final int META_MAR = 3;
    public static final int META_ABR = 4;
    public static final int META_MAI = 5;
    public static final int META_JUN = 6;
    public static final int META_JUL = 7;
    public static final int META_AGO = 8;
    public static final int META_SET = 9;
    public static final int META_OUT = 10;
    public static final int META_NOV = 11;
    public static final int META_DEZ = 12;

    public String getAno() {
        return ano;
    }

    public UUID getId() {
        return id;
    }

    public Integer getMetaAbr() {
        return metaAbr;
    }

    public Integer getMetaAgo() {
        return metaAgo;
    }

    public Integer getMetaDez() {
        return metaDez;
    }

    public Integer getMetaFev() {
        return metaFev;
    }

    public Integer getMetaJan() {
        return metaJan;
    }

    public Integer getMetaJul() {
        return metaJul;
    }

    public Integer getMetaJun() {
        return metaJun;
    }

    public Integer getMetaMai() {
        return metaMai;
    }

    public Integer getMetaMar() {
        return metaMar;
    }

    public Integer getMetaNov() {
        return metaNov;
    }

    public Integer getMetaOut() {
        return metaOut;
    }

    public Integer getMetaSet() {
        return metaSet;
    }

    public String getTipo() {
        return tipo;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public Long getVersao() {
        return versao;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }

    public void setId(final UUID id) {
        this.id = id;
    }

    public void setMetaAbr(Integer metaAbr) {
        this.metaAbr = metaAbr;
    }

    public void setMetaAgo(Integer metaAgo) {
        this.metaAgo = metaAgo;
    }

    public void setMetaDez(Integer metaDez) {
        this.metaDez = metaDez;
    }

    public void setMetaFev(Integer metaFev) {
        this.metaFev = metaFev;
    }

    public void setMetaJan(Integer metaJan) {
        this.metaJan = metaJan;
    }

    public void setMetaJul(Integer metaJul) {
        this.metaJul = metaJul;
    }

    public void setMetaJun(Integer metaJun) {
        this.metaJun = metaJun;
    }

    public void setMetaMai(Integer metaMai) {
        this.metaMai = metaMai;
    }

    public void setMetaMar(Integer metaMar) {
        this.metaMar = metaMar;
    }

    public void setMetaNov(Integer metaNov) {
        this.metaNov = metaNov;
    }

    public void setMetaOut(Integer metaOut) {
        this.metaOut = metaOut;
    }

    public void setMetaSet(Integer metaSet) {
        this.metaSet = metaSet;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public void setVersao(final Long versao) {
        this.versao = versao;
    }
}
