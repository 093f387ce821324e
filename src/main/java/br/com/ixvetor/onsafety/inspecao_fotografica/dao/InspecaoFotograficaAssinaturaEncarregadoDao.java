/*
 * Reads and writes signature records in the inspecao_fotografica_assinatura_encarregado table
 * through the shared BaseHelper database. salvar is the public write path. It looks up the row for
 * the bean's inspection id, inserts the whole bean when there is none, and otherwise updates the
 * row it found with only the new image. Both write paths build their values through
 * toContentValues, which generates an id when the bean has none, so each returns the bean's id
 * after that step. Each read maps the first matching row into a bean, or returns null when no row
 * matches.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.onsafety.inspecao_fotografica.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.UUID;

public class InspecaoFotograficaAssinaturaEncarregadoDao {
    /**
     * toContentValues picks entries by index, so reordering this array changes which value is
     * written to which column.
     */
    private String[] columns = new String[]{"id", "idInspecaoFotografica", "idEncarregado", "caminhoAssinatura", "imagem", "excluidoEm", "assinadoEm"};
    /**
     * Each method reassigns this field, so it only holds the handle from the most recent call.
     */
    private SQLiteDatabase database;
    private static String tableName = "inspecao_fotografica_assinatura_encarregado";

    /**
     * Writes every mapped column, the id included, onto the row whose id equals the bean's id. The
     * number of rows changed is not looked at.
     */
    private UUID update(InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado) {
        ContentValues contentValues = toContentValues(inspecaoFotograficaAssinaturaEncarregado);
        database = BaseHelper.getInstance().getWritableDatabase();
        database.update(tableName, contentValues, "id = ?", new String[]{Funcoes.getStringUUID(inspecaoFotograficaAssinaturaEncarregado.getId())});
        return inspecaoFotograficaAssinaturaEncarregado.getId();
    }

    /**
     * This method also changes the bean: a null id is replaced with a generated UUID before
     * mapping, which is why insert and update read getId() afterwards.
     */
    private ContentValues toContentValues(InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado) {
        ContentValues contentValues = new ContentValues();
        if (inspecaoFotograficaAssinaturaEncarregado.getId() == null) {
            inspecaoFotograficaAssinaturaEncarregado.setId(UuidGenerator.getInstance().generate());
        }
        String[] colunas = columns;
	    contentValues.put(colunas[0], Funcoes.getStringUUID(inspecaoFotograficaAssinaturaEncarregado.getId()));
	    contentValues.put(colunas[1], Funcoes.getStringUUID(inspecaoFotograficaAssinaturaEncarregado.getIdInspecaoFotografica()));
	    contentValues.put(colunas[2], Funcoes.getStringUUID(inspecaoFotograficaAssinaturaEncarregado.getIdEncarregado()));
	    contentValues.put(colunas[3], inspecaoFotograficaAssinaturaEncarregado.getCaminhoAssinatura());
	    // Index 6 is used because assinadoEm is the last entry in columns. A null Long is stored
	    // as SQL NULL.
	    contentValues.put(colunas[6], inspecaoFotograficaAssinaturaEncarregado.getAssinadoEm());
	    contentValues.put(colunas[4], inspecaoFotograficaAssinaturaEncarregado.getImagem());
        // A null excluidoEm is written as an explicit NULL, so an update clears any deletion time
        // stored earlier rather than leaving it in place.
        if (inspecaoFotograficaAssinaturaEncarregado.getExcluidoEm() != null) {
		    contentValues.put(colunas[5], Long.valueOf(inspecaoFotograficaAssinaturaEncarregado.getExcluidoEm().getTime()));
        } else {
		    contentValues.putNull(colunas[5]);
        }
        return contentValues;
    }

    private UUID insert(InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado) {
        ContentValues contentValues = toContentValues(inspecaoFotograficaAssinaturaEncarregado);
        database = BaseHelper.getInstance().getWritableDatabase();
        // The bean's id is returned whatever row id insert reports.
        database.insert(tableName, null, contentValues);
        return inspecaoFotograficaAssinaturaEncarregado.getId();
    }

    /**
     * A null uuid returns null without opening the database. Otherwise the first row with that id
     * is returned, or null.
     */
    public InspecaoFotograficaAssinaturaEncarregado localizarPorId(UUID uuid) {
        InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado = null;
        if (uuid != null) {
            database = BaseHelper.getInstance().getReadableDatabase();

            Cursor cursor = database.query(tableName, columns, "id = ?", new String[]{Funcoes.getStringUUID(uuid)}, null, null, null);
            // On an empty result, moveToFirst leaves the cursor past the end, so isAfterLast is
            // how the lack of a match is detected.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                inspecaoFotograficaAssinaturaEncarregado = new InspecaoFotograficaAssinaturaEncarregado(cursor);
            }
            cursor.close();
        }
        return inspecaoFotograficaAssinaturaEncarregado;

    }

    /**
     * If several rows share the inspection id, only the first one the query returns is used. The
     * query gives no ordering, so which row that is is not fixed.
     */
    public InspecaoFotograficaAssinaturaEncarregado localizarPorIdInspecaoFotografica(UUID idInspecaoFotografica) {
        InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado = null;
        database = BaseHelper.getInstance().getReadableDatabase();

        Cursor cursor = database.query(tableName, columns, "idInspecaoFotografica = ?", new String[]{Funcoes.getStringUUID(idInspecaoFotografica)}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            inspecaoFotograficaAssinaturaEncarregado = new InspecaoFotograficaAssinaturaEncarregado(cursor);
        }
        cursor.close();
        return inspecaoFotograficaAssinaturaEncarregado;
    }

    /**
     * Example: saving a bean for inspection A when A already has a row with id X keeps X, copies
     * only the new image onto the loaded row and returns X. In that case the caller's id,
     * idEncarregado, caminhoAssinatura and assinadoEm are not written.
     */
    public UUID salvar(InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado) {
        InspecaoFotograficaAssinaturaEncarregado assinaturaExistente = localizarPorIdInspecaoFotografica(inspecaoFotograficaAssinaturaEncarregado.getIdInspecaoFotografica());
        if (assinaturaExistente == null) {
            return insert(inspecaoFotograficaAssinaturaEncarregado);
        }
        assinaturaExistente.setImagem(inspecaoFotograficaAssinaturaEncarregado.getImagem());
        return update(assinaturaExistente);
    }
}
