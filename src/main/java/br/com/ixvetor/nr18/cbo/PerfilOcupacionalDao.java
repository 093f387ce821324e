/*
 * Deletes, bulk-inserts and reads rows of cbo_perfil_ocupacional, grouped by occupation code.
 * Every method gets its database from the BaseHelper singleton and stores it in the db field, so
 * no call relies on another having run first. Rows become PerfilOcupacional objects through its
 * cursor constructor.
 */
package br.com.ixvetor.nr18.cbo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.ixvetor.nr18.dao.BaseHelper;

import java.util.ArrayList;
import java.util.List;

public class PerfilOcupacionalDao {

    private static String tabela = "cbo_perfil_ocupacional";

    private SQLiteDatabase db;
    private String[] colunas;

    public PerfilOcupacionalDao() {
        // Only localizarPorId uses this projection. listarPorCodigoOcupacao selects po.* instead.
        colunas = new String[]{
                "id",
                "codigoOcupacao",
                "nomeAtividade"
        };
    }

    /**
     * Removes every profile with this occupation code. When no row matches, the table stays
     * unchanged.
     */
    public void excluirPorCodigoOcupacao(String codigoOcupacao) {
        String whereClause = "codigoOcupacao = ?";
        String[] whereArgs = {codigoOcupacao};
        db = BaseHelper.getInstance().getReadableDatabase();
        db.delete(tabela, whereClause, whereArgs);
    }

    public void inserirLote(List<PerfilOcupacional> lista) {
        SQLiteStatement preparedStatement = null;
        db = BaseHelper.getInstance().getWritableDatabase();
        StringBuilder sql = new StringBuilder();
        // The insert has no column list, so the three values are matched to the table's columns in
        // declared order: id, codigoOcupacao, nomeAtividade.
        sql.append(
            "insert into cbo_perfil_ocupacional values (?, ?, ?)"
        );
        preparedStatement = db.compileStatement(sql.toString());

        // All rows are committed together. If any execute or bind throws, for example when a null
        // id is unboxed for bindLong, setTransactionSuccessful is skipped and endTransaction rolls
        // back every row inserted so far. The statement is closed in both cases.
        db.beginTransaction();
        try {
            for (PerfilOcupacional perfilOcupacional : lista) {
                // Clears the previous row's values before this row's values are bound.
                preparedStatement.clearBindings();
                preparedStatement.bindLong(1, perfilOcupacional.getId());
                preparedStatement.bindString(2, perfilOcupacional.getCodigoOcupacao());
                preparedStatement.bindString(3, perfilOcupacional.getNomeAtividade());
                preparedStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            preparedStatement.close();
        }
    }

    /**
     * Returns the profiles of one occupation code ordered by id, or an empty list when none exist.
     */
    public List<PerfilOcupacional> listarPorCodigoOcupacao(final String codigoOcupacao) {
        List<PerfilOcupacional> perfisOcupacionais = new ArrayList<>();

        db = BaseHelper.getInstance().getReadableDatabase();
        String[] whereArgs = {
                codigoOcupacao
        };
        final Cursor cursor = db.rawQuery("select po.* from cbo_perfil_ocupacional po where po.codigoOcupacao = ? order by po.id", whereArgs);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            final PerfilOcupacional perfilOcupacional = new PerfilOcupacional(cursor);
            perfisOcupacionais.add(perfilOcupacional);
        }
        cursor.close();
        return perfisOcupacionais;
    }

    /**
     * A null id returns null without querying. Otherwise the first row with that id is returned,
     * or null when none exists.
     */
    public PerfilOcupacional localizarPorId(final Long id) {
        if (id == null) return null;
        PerfilOcupacional perfilOcupacional = null;
        String selection = "id = ?";
        String[] selectionArgs = {id.toString()};
        db = BaseHelper.getInstance().getReadableDatabase();
        final Cursor cursor = db.query(tabela, colunas, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            perfilOcupacional = new PerfilOcupacional(cursor);
        }
        cursor.close();
        return perfilOcupacional;
    }
}
