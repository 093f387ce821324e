package br.com.ixvetor.onsafety.cbo.bean;

import android.database.Cursor;

/**
 * An occupation of the CBO table (cbo_ocupacao). The cursor must already be on a row.
 */
public class Ocupacao {

    private long id;
    private String codigo;
    private String descricao;

    public Ocupacao(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        codigo = cursor.getString(cursor.getColumnIndexOrThrow("codigo"));
        descricao = cursor.getString(cursor.getColumnIndexOrThrow("descricao"));
    }

    public long getId() {
        return id;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }
}
