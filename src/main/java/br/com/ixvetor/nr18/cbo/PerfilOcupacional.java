/*
 * Holds one occupational-profile row (numeric id, occupation code, activity name), filled either
 * from a cursor's current row or through setters.
 */
package br.com.ixvetor.nr18.cbo;

import android.database.Cursor;

public class PerfilOcupacional {

    private Long id;
    private String codigoOcupacao;
    private String nomeAtividade;

    /**
     * Columns are looked up by name, so their order in the query does not matter. The cursor must
     * be on a row and must include all three columns.
     */
    public PerfilOcupacional(final Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        codigoOcupacao = cursor.getString(cursor.getColumnIndex("codigoOcupacao"));
        nomeAtividade = cursor.getString(cursor.getColumnIndex("nomeAtividade"));
    }

    public PerfilOcupacional() {
    }

    public String getCodigoOcupacao() {
        return codigoOcupacao;
    }

    public Long getId() {
        return id;
    }

    public String getNomeAtividade() {
        return nomeAtividade;
    }

    public void setCodigoOcupacao(final String codigoOcupacao) {
        this.codigoOcupacao = codigoOcupacao;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setNomeAtividade(final String nomeAtividade) {
        this.nomeAtividade = nomeAtividade;
    }
}
