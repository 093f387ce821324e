/*
 * Holds one audio recording attached to a checklist item: its id, the owning item id, the file
 * path and, optionally, the audio bytes. It is built either empty or from a Cursor row.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;

import java.io.Serializable;
import java.util.UUID;

public class ChecklistValorAudio implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID id;
    private UUID idChecklistValor;
    private String caminho;
    private byte[] audio;

    /**
     * Reads only the id, the item id and the path, so audio stays null until setAudio is called.
     */
    public ChecklistValorAudio(Cursor c) {
        this.setId(Funcoes.getValorUUID(c.getString(c.getColumnIndex("id"))));
        this.setIdChecklistValor(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idChecklistValor"))));
        this.setCaminho(c.getString(c.getColumnIndex("caminho")));
    }

    public ChecklistValorAudio() {

    }

    public byte[] getAudio() {
        return audio;
    }

    public String getCaminho() {
        return caminho;
    }

    /**
     * Derives the text from the path alone through FuncoesImagem.getStringDataNomeArquivo, so it
     * depends on the file path rather than on any stored column.
     */
    public String getDataArquivo() {
        return FuncoesImagem.getStringDataNomeArquivo(caminho);
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdChecklistValor() {
        return idChecklistValor;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }

    public void setCaminho(String caminho) {
        this.caminho = caminho;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setIdChecklistValor(UUID idChecklistValor) {
        this.idChecklistValor = idChecklistValor;
    }

    @Override
    public String toString() {
        // Returns the owning item id in single quotes, or an empty string when it is null.
        return this.getIdChecklistValor() != null ? "'" + Funcoes.getStringUUID(this.getIdChecklistValor()) + "'" : "";
    }

}
