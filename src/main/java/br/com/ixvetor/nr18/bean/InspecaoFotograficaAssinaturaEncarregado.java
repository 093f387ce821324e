/*
 * Holds one signature row for an encarregado of a photographic inspection: the ids, the file path,
 * the image bytes, the signing time and the deletion date. It is filled from an Android Cursor or
 * through setters; the no-argument constructor keeps the signing time default.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class InspecaoFotograficaAssinaturaEncarregado implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Every column, including the id, is read by name in the cursor constructor, so the query must
	 * select each one.
	 */
	private UUID id;
    private UUID idInspecaoFotografica;
    private UUID idEncarregado;
    private String caminhoAssinatura;
    private byte[] imagem;
    /**
     * Defaults to the construction time in milliseconds. The cursor constructor sets it to null
     * when the column is NULL, so an unsigned row reads as unsigned.
     */
    private Long assinadoEm = System.currentTimeMillis();
    private Date excluidoEm;

    public InspecaoFotograficaAssinaturaEncarregado() {
    }

    public InspecaoFotograficaAssinaturaEncarregado(Cursor resultado) {
        id = Funcoes.getValorUUID(resultado.getString(resultado.getColumnIndex("id")));
        idInspecaoFotografica = Funcoes.getValorUUID(resultado.getString(resultado.getColumnIndex("idInspecaoFotografica")));
        idEncarregado = Funcoes.getValorUUID(resultado.getString(resultado.getColumnIndex("idEncarregado")));
        caminhoAssinatura = resultado.getString(resultado.getColumnIndex("caminhoAssinatura"));
        // getLong returns a primitive and can never give null, so this isNull check is the only
        // way assinadoEm becomes null for a NULL column.
        if(!resultado.isNull(resultado.getColumnIndex("assinadoEm"))){
            assinadoEm = resultado.getLong(resultado.getColumnIndex("assinadoEm"));
        } else {
            assinadoEm = null;
        }
        // The blob is stored as read. A null imagem with a non-null caminhoAssinatura means only
        // the path is known.
        imagem = resultado.getBlob(resultado.getColumnIndex("imagem"));
        // There is no else branch because the field already starts null, so a NULL column leaves
        // excluidoEm null.
        if(!resultado.isNull(resultado.getColumnIndex("excluidoEm"))){
            excluidoEm = new Date(resultado.getLong(resultado.getColumnIndex("excluidoEm")));
        }
    }


    public Long getAssinadoEm() {
        return assinadoEm;
    }

    public String getCaminhoAssinatura() {
        return caminhoAssinatura;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdEncarregado() {
        return idEncarregado;
    }

    public UUID getIdInspecaoFotografica() {
        return idInspecaoFotografica;
    }

    public byte[] getImagem() {
        return imagem;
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
