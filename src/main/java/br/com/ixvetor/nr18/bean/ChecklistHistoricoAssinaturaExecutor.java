/*
 * Holds the executor's signature image for one checklist history entry, built either empty or from
 * the current Cursor row.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.UUID;

public class ChecklistHistoricoAssinaturaExecutor implements Serializable {

    private UUID id;
    private UUID idChecklistHistorico;
    private byte[] imagem;

    private static final long serialVersionUID = 1L;

    /**
     * Converts the id and the history id from strings with Funcoes.getValorUUID and reads the
     * imagem column as a raw blob. The caller must have positioned the cursor on a row that has
     * all three columns.
     */
    public ChecklistHistoricoAssinaturaExecutor(Cursor c) {
        this.setId(Funcoes.getValorUUID(c.getString(c.getColumnIndex("id"))));
        this.setIdChecklistHistorico(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idChecklistHistorico"))));
        this.setImagem(c.getBlob(c.getColumnIndex("imagem")));
    }

    public ChecklistHistoricoAssinaturaExecutor() {
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdChecklistHistorico() {
        return idChecklistHistorico;
    }

    public byte[] getImagem() {
        return imagem;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdChecklistHistorico(UUID idChecklistHistorico) {
        this.idChecklistHistorico = idChecklistHistorico;
    }

    public void setImagem(byte[] imagem) {
        this.imagem = imagem;
    }
}
