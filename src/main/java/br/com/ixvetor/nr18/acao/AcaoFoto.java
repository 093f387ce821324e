/*
 * An ORMLite table (acao_foto) and Jackson model for one photo attached to an action. It holds a
 * file path, creation date, size, version and a soft-delete date. The path is either local or,
 * after upload, a server path: AcaoExportacaoWorker rewrites it through COLUNA_CAMINHO_FOTO, and
 * AcaoFotoAdapter hides rows whose path is null or whose excluidoEm is set.
 */
package br.com.ixvetor.nr18.acao;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DatabaseTable(tableName="acao_foto")
public class AcaoFoto implements Serializable{

    public static final String COLUNA_ID = "id";

    public static final int LIMITE_IMAGENS = 10;

    /**
     * Must match the field name caminhoFoto, since ORMLite uses the field name as the column name
     * when none is given.
     */
    public static final String COLUNA_CAMINHO_FOTO = "caminhoFoto";

    @DatabaseField(id = true)
    private UUID id;

    @DatabaseField
    private String caminhoFoto;

    /**
     * Back side of a Jackson managed reference, so the owning action is not written out with the
     * photo. The row stores only the idAcao column, and with no auto-refresh only the action's id
     * is filled on read.
     */
    @JsonBackReference
    @DatabaseField(columnName="idAcao", foreign=true)
    private Acao acao;

    @DatabaseField
    private Date dataCriacao;

    @DatabaseField
    private Long tamanhokb;

    /**
     * Defaults to the object's creation time in milliseconds.
     */
    @DatabaseField
    private Long versao = System.currentTimeMillis();

    /**
     * Set, instead of removing the row, when a photo that is already on the server is deleted.
     */
    @DatabaseField
    private Date excluidoEm;

    public Acao getAcao() {
        return acao;
    }

    public String getCaminhoFoto() {
        return caminhoFoto;
    }

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public Long getTamanhokb() {
        return tamanhokb;
    }

    public Long getVersao() {
        return versao;
    }

    public void setAcao(Acao acao) {
        this.acao = acao;
    }

    public void setCaminhoFoto(String caminhoFoto) {
        this.caminhoFoto = caminhoFoto;
    }

    public void setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setTamanhokb(Long tamanhokb) {
        this.tamanhokb = tamanhokb;
    }

    public void setVersao(Long versao) {
        this.versao = versao;
    }
}
