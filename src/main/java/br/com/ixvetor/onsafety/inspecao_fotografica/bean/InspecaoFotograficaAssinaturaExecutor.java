/*
 * Holds one signature image for an inspection: its own id, the inspection's idInspecaoFotografica
 * and the image bytes. It is either filled through the setters or read from a Cursor row, and
 * InspecaoFotograficaAssinaturaExecutorDao maps it to and from its table.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.UUID;

public class InspecaoFotograficaAssinaturaExecutor implements Serializable {
    private static final long serialVersionUID = 1;
    private UUID id;
    private UUID idInspecaoFotografica;
    private byte[] imagem;

    public InspecaoFotograficaAssinaturaExecutor() {
    }

    /**
     * Columns are found by name, so the cursor must be on a row, and the query must select id,
     * idInspecaoFotografica and imagem.
     */
    public InspecaoFotograficaAssinaturaExecutor(Cursor cursor) {
        this.id = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("id")));
        this.idInspecaoFotografica = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idInspecaoFotografica")));
        this.imagem = cursor.getBlob(cursor.getColumnIndex("imagem"));
    }

    public UUID getId() {
        return this.id;
    }

    public UUID getIdInspecaoFotografica() {
        return this.idInspecaoFotografica;
    }

    public byte[] getImagem() {
        return this.imagem;
    }

    public void setId(UUID uuid) {
        this.id = uuid;
    }

    public void setIdInspecaoFotografica(UUID uuid) {
        this.idInspecaoFotografica = uuid;
    }

    public void setImagem(byte[] imagem) {
        this.imagem = imagem;
    }
}
