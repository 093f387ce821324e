/*
 * Holds one file attached to a checklist item: its id, the owning item id, the file path and,
 * optionally, the file bytes. The cursor constructor reads only the id, the item id and the path,
 * so arquivo stays null until it is set.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

public class ChecklistValorAnexo implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID id;
    private UUID idChecklistValor;
    private String caminho;
    private byte[] arquivo;


    public ChecklistValorAnexo() {
    }

    public ChecklistValorAnexo(Cursor c) {
        this.setId(Funcoes.getValorUUID(c.getString(c.getColumnIndex("id"))));
        this.setIdChecklistValor(Funcoes.getValorUUID(c.getString(c.getColumnIndex("idChecklistValor"))));
        this.setCaminho(c.getString(c.getColumnIndex("caminho")));
    }


    public byte[] getArquivo() {
        return arquivo;
    }

    public String getCaminho() {
        return caminho;
    }

    public UUID getId() {
        return id;
    }

    public UUID getIdChecklistValor() {
        return idChecklistValor;
    }

    public String getNomeArquivo() {
        // Splits the path on the platform separator and returns the last piece, so "/a/b/foto.jpg"
        // gives "foto.jpg". split drops trailing empty pieces, so "/a/b/" gives "b". A null path
        // throws NullPointerException.
        String[] nomes = caminho.split(File.separator);
        return nomes[nomes.length - 1];
    }

    public void setArquivo(byte[] arquivo) {
        this.arquivo = arquivo;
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
