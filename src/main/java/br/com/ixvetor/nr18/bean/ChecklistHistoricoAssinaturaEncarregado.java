/*
 * Holds one encarregado signature record for a checklist history entry, built either empty or from
 * the current row of an Android Cursor. The cursor constructor reads each column by name through
 * the setters. It turns the id strings into UUIDs with Funcoes.getValorUUID and copies the path
 * and the image blob as they are. It converts the two time columns from epoch milliseconds. The
 * class implements Serializable with a fixed serialVersionUID of 1.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class ChecklistHistoricoAssinaturaEncarregado implements Serializable {

    private UUID id;
    private UUID idChecklistHistorico;
    private UUID idEncarregado;
    private String caminhoAssinatura;
    /**
     * Defaults to the creation time in milliseconds. The cursor constructor sets it to null when
     * the column is null, so an unsigned row reads as unsigned.
     */
    private Long assinadoEm = System.currentTimeMillis();
    private byte[] imagem;
    private Date excluidoEm;
    private UUID environmentId;

    private static final long serialVersionUID = 1L;

    /**
     * Expects the cursor to be positioned on a row that has every column named here. The field
     * initializer has already set assinadoEm to the current time before this body runs, so the
     * null check below is what lets a stored null replace that default.
     */
    public ChecklistHistoricoAssinaturaEncarregado(Cursor c) {
        this.setId(Funcoes.getValorUUID(c.getString(c.getColumnIndex("id"))));
        this.setIdChecklistHistorico(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idChecklistHistorico"))));
        this.setIdEncarregado(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idEncarregado"))));
        this.setCaminhoAssinatura(c.getString(c.getColumnIndex("caminhoAssinatura")));
        if (!c.isNull(c.getColumnIndex("assinadoEm")))
            this.setAssinadoEm(c.getLong(c.getColumnIndex("assinadoEm")));
        else
            this.setAssinadoEm(null);
        this.setImagem(c.getBlob(c.getColumnIndex("imagem")));
        // There is no else branch, so excluidoEm keeps its default null when the column is null
        // and an undeleted row yields a null Date. A stored value such as 1000 becomes a Date one
        // second after the epoch.
        if (!c.isNull(c.getColumnIndex("excluidoEm")))
            this.setExcluidoEm(new Date(c.getLong(c.getColumnIndex("excluidoEm"))));
        this.setEnvironmentId(Funcoes.getValorUUID(c.getString(c.getColumnIndex("environmentId"))));
    }


    /**
     * Leaves every field null except assinadoEm, which holds the moment of construction in
     * milliseconds.
     */
    public ChecklistHistoricoAssinaturaEncarregado() {
    }

    public Long getAssinadoEm() {
        return assinadoEm;
    }

    public String getCaminhoAssinatura() {
        return caminhoAssinatura;
    }

    public UUID getEnvironmentId() {
        return environmentId;
    }

    public Date getExcluidoEm() {
        return excluidoEm;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdChecklistHistorico() {
        return idChecklistHistorico;
    }

    public UUID getIdEncarregado() {
        return idEncarregado;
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

    public void setEnvironmentId(UUID environmentId) {
        this.environmentId = environmentId;
    }

    public void setExcluidoEm(Date excluidoEm) {
        this.excluidoEm = excluidoEm;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdChecklistHistorico(UUID idChecklistHistorico) {
        this.idChecklistHistorico = idChecklistHistorico;
    }

    public void setIdEncarregado(UUID idEncarregado) {
        this.idEncarregado = idEncarregado;
    }

    public void setImagem(byte[] imagem) {
        this.imagem = imagem;
    }
}
