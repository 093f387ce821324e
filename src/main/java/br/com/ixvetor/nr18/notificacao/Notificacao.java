/*
 * Notification record shared by the REST layer and the local SQLite store. Jackson maps server
 * JSON onto it, ignoring unknown properties and leaving null fields out when writing. ORMLite
 * persists it in the notificacao table, keyed by id. Field initializers give each new instance a
 * creation date, unread and exported flags, and a version stamp taken from the construction time
 * in milliseconds; values missing from incoming JSON keep these defaults. Query code uses the
 * COLUNA_* names, which match the field names that ORMLite uses as column names by default.
 */
package br.com.ixvetor.nr18.notificacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName = "notificacao")
public class Notificacao implements Serializable {
    /**
     * Field selector sent as the fields query parameter of the listing request; the asterisk is
     * assigned in the static block below.
     */
    public static final String CAMPOS;

    /**
     * Values expected in tipo; setTipo accepts any string, so nothing here enforces them.
     */
    public final static String TIPO_ALERTA = "alerta";
    public final static String TIPO_PENDENCIA = "pendencia";

    /**
     * Column names for query builders; each equals its field's name because no DatabaseField sets
     * columnName. Only some fields have a constant.
     */
    public final static String COLUNA_ID_REFERENCIA = "idReferencia";
    public final static String COLUNA_DATA_CADASTRO = "dataCadastro";
    public final static String COLUNA_EXCLUIDO_EM = "excluidoEm";
    public final static String COLUNA_EXPORTADO = "exportado";
    public final static String COLUNA_LIDO = "lido";
    public final static String COLUNA_MENSAGEM_TEXTO = "mensagemTexto";
    public final static String COLUNA_TIPO = "tipo";
    public final static String COLUNA_TITULO = "titulo";

    static {
        CAMPOS = "*";
    }

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField()
    private UUID idReferencia;

    @DatabaseField()
    private String link;

    @DatabaseField()
    private String mensagem;

    @DatabaseField()
    private String mensagemTexto;

    @DatabaseField()
    private String tipo;

    @DatabaseField()
    private String titulo;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column, so sorting and range
     * queries compare numbers.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date dataCadastro = new Date();

    @DatabaseField
    private boolean lido = false;

    /**
     * Defaults to true, so a locally built record counts as exported unless a caller clears the
     * flag.
     */
    @DatabaseField
    private boolean exportado = true;

    /**
     * Version stamp; the import worker filters the listing by a version and sorts pages by this
     * field.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * ORMLite and Jackson need this no-arg constructor to create an instance before filling its
     * fields.
     */
    public Notificacao() {
    }

    public Date getDataCadastro() {
        return dataCadastro;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdReferencia() {
        return idReferencia;
    }

    public String getLink() {
        return link;
    }

    public String getMensagem() {
        return mensagem;
    }

    public String getMensagemTexto() {
        return mensagemTexto;
    }

    public String getTipo() {
        return tipo;
    }

    public String getTitulo() {
        return titulo;
    }

    public Long getVersao() {
        return versao;
    }

    public boolean isExportado() {
        return exportado;
    }

    public boolean isLido() {
        return lido;
    }

    public void setDataCadastro(Date dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public void setExportado(boolean exportado) {
        this.exportado = exportado;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdReferencia(UUID idReferencia) {
        this.idReferencia = idReferencia;
    }

    public void setLido(boolean lido) {
        this.lido = lido;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public void setMensagemTexto(String mensagemTexto) {
        this.mensagemTexto = mensagemTexto;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
