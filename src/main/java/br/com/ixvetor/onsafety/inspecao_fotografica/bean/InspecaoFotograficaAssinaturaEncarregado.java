/*
 * Holds one signature record linked to an inspection by idInspecaoFotografica, with its own id,
 * idEncarregado, a caminhoAssinatura path, the image bytes, a signing time and an optional
 * deletion time. An instance is either built empty and filled through the setters, or read from
 * the current row of a Cursor whose column names match the fields.
 * InspecaoFotograficaAssinaturaEncarregadoDao writes these same fields back under the same column
 * names.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class InspecaoFotograficaAssinaturaEncarregado implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * New instances get their creation time as the signing time. The cursor constructor sets it to
     * null when the stored column is NULL.
     */
    private Long assinadoEm = System.currentTimeMillis();
    private String caminhoAssinatura;
    /**
     * Null means no deletion time. It is stored as epoch milliseconds and read back into a Date by
     * the cursor constructor.
     */
    private Date excluidoEm;
    private UUID id;
    private UUID idEncarregado;
    private UUID idInspecaoFotografica;
    /**
     * The getter and setter pass the same array reference, so changing the returned bytes changes
     * this object.
     */
    private byte[] imagem;

    public InspecaoFotograficaAssinaturaEncarregado() {
    }

    /**
     * Each column is looked up by name. The caller must therefore have moved the cursor onto a row
     * and selected every column used here, as the DAO's columns array does.
     */
    public InspecaoFotograficaAssinaturaEncarregado(Cursor cursor) {
        id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
        idInspecaoFotografica = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idInspecaoFotografica")));
        idEncarregado = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idEncarregado")));
        caminhoAssinatura = cursor.getString(cursor.getColumnIndex("caminhoAssinatura"));
        // The NULL check lets a loaded record keep a null signing time. Without the explicit null,
        // the field initializer's creation time would stay in place and a record never signed
        // would look signed when it was loaded.
        if (!cursor.isNull(cursor.getColumnIndex("assinadoEm"))) {
            assinadoEm = cursor.getLong(cursor.getColumnIndex("assinadoEm"));
        } else {
            assinadoEm = null;
        }
        imagem = cursor.getBlob(cursor.getColumnIndex("imagem"));
        // Unlike assinadoEm, there is no else branch here, so excluidoEm stays at its default null
        // when the column is NULL.
        if (!cursor.isNull(cursor.getColumnIndex("excluidoEm"))) {
            excluidoEm = new Date(cursor.getLong(cursor.getColumnIndex("excluidoEm")));
        }
    }

    public Long getAssinadoEm() {
        return this.assinadoEm;
    }

    public String getCaminhoAssinatura() {
        return this.caminhoAssinatura;
    }

    public Date getExcluidoEm() {
        return this.excluidoEm;
    }

    public UUID getId() {
        return this.id;
    }

    public UUID getIdEncarregado() {
        return this.idEncarregado;
    }

    public UUID getIdInspecaoFotografica() {
        return this.idInspecaoFotografica;
    }

    public byte[] getImagem() {
        return this.imagem;
    }

    public void setAssinadoEm(Long assinadoEm) {
        this.assinadoEm = assinadoEm;
    }

    public void setCaminhoAssinatura(String caminhoAssinatura) {
        this.caminhoAssinatura = caminhoAssinatura;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdEncarregado(UUID idEncarregado) {
        this.idEncarregado = idEncarregado;
    }

    public void setIdInspecaoFotografica(UUID idInspecaoFotografica) {
        this.idInspecaoFotografica = idInspecaoFotografica;
    }

    public void setImagem(byte[] imagem) {
        this.imagem = imagem;
    }
}
