/*
 * Holds a pairing of a user id and an obra id, built either directly or from the current row of an
 * Android Cursor. Neither field is persisted by ORMLite or given JSON annotations. toString yields
 * the user id in single quotes, or an empty string when it is null.
 */
package br.com.ixvetor.nr18.bean;

import android.database.Cursor;

import br.com.ixvetor.utils.Funcoes;

import java.io.Serializable;
import java.util.UUID;

public class UsuarioProjeto implements Serializable {
    private static final long serialVersionUID = 1L;
    private UUID idUsuario;
    private UUID idObra;

    public UsuarioProjeto(UUID idUsuario, UUID idObra) {
        this.idUsuario = idUsuario;
        this.idObra = idObra;
    }

    /**
     * The cursor must already be positioned on a row that contains both idUsuario and idObra
     * columns, because getColumnIndex returns -1 for a missing column.
     */
    public UsuarioProjeto(Cursor cursor) {
        idUsuario = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idUsuario")));
        idObra = Funcoes.getValorUUID(cursor.getString(cursor.getColumnIndex("idObra")));
    }

    public UUID getIdObra() {
        return idObra;
    }

    public UUID getIdUsuario() {
        return idUsuario;
    }

    public void setIdObra(UUID id) {
        this.idObra = id;
    }

    public void setIdUsuario(UUID id) {
        this.idUsuario = id;
    }

    @Override
    public String toString() {
        if (getIdUsuario() != null)
            return "'" + Funcoes.getStringUUID(getIdUsuario()) + "'";
        else
            return "";
    }

}
