/*
 * Reads and writes signature images in the inspecao_fotografica_assinatura_executor table through
 * the shared BaseHelper database. salvar decides between insert and update by looking up the row
 * for the bean's inspection id. When a row exists, only its image is replaced. toContentValues
 * maps the three columns for both write paths and generates an id when the bean lacks one. Lookups
 * by id or by inspection id return the first matching row as a bean, or null.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.onsafety.inspecao_fotografica.bean.InspecaoFotograficaAssinaturaExecutor;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.UUID;

public class InspecaoFotograficaAssinaturaExecutorDao {
    /**
     * The mapping in toContentValues depends on this order: index 0 is id, 1 is
     * idInspecaoFotografica and 2 is imagem.
     */
    private String[] columns = new String[]{"id", "idInspecaoFotografica", "imagem"};
    private SQLiteDatabase database;
    private static String tableName = "inspecao_fotografica_assinatura_executor";

    /**
     * Targets the row by the bean's id and rewrites all three columns. The count of changed rows
     * is not used.
     */
    private UUID update(InspecaoFotograficaAssinaturaExecutor inspecaoFotograficaAssinaturaExecutor) {
        ContentValues contentValues = toContentValues(inspecaoFotograficaAssinaturaExecutor);
        database = BaseHelper.getInstance().getWritableDatabase();
        database.update(tableName, contentValues, "id = ?", new String[]{Funcoes.getStringUUID(inspecaoFotograficaAssinaturaExecutor.getId())});
        return inspecaoFotograficaAssinaturaExecutor.getId();
    }

    /**
     * A missing id is generated here and set on the bean itself, so the caller sees the new id
     * once this method returns.
     */
    private ContentValues toContentValues(InspecaoFotograficaAssinaturaExecutor inspecaoFotograficaAssinaturaExecutor) {
        ContentValues contentValues = new ContentValues();
        if (inspecaoFotograficaAssinaturaExecutor.getId() == null) {
            inspecaoFotograficaAssinaturaExecutor.setId(UuidGenerator.getInstance().generate());
        }
        String[] colunas = columns;

	    contentValues.put(colunas[0], Funcoes.getStringUUID(inspecaoFotograficaAssinaturaExecutor.getId()));
	    contentValues.put(colunas[1], Funcoes.getStringUUID(inspecaoFotograficaAssinaturaExecutor.getIdInspecaoFotografica()));
	    contentValues.put(colunas[2], inspecaoFotograficaAssinaturaExecutor.getImagem());
        return contentValues;
    }

    private UUID insert(InspecaoFotograficaAssinaturaExecutor inspecaoFotograficaAssinaturaExecutor) {
        ContentValues contentValues = toContentValues(inspecaoFotograficaAssinaturaExecutor);
        database = BaseHelper.getInstance().getWritableDatabase();
        // The bean's id is returned whatever row id insert reports.
        database.insert(tableName, null, contentValues);
        return inspecaoFotograficaAssinaturaExecutor.getId();
    }

    /**
     * A null uuid returns null without opening the database. Otherwise the result is the first row
     * with that id, or null.
     */
    public InspecaoFotograficaAssinaturaExecutor localizarPorId(UUID uuid) {
        InspecaoFotograficaAssinaturaExecutor inspecaoFotograficaAssinaturaExecutor = null;
        if (uuid != null) {
            database = BaseHelper.getInstance().getReadableDatabase();

            Cursor cursor = database.query(tableName, columns, "id = ?", new String[]{Funcoes.getStringUUID(uuid)}, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                inspecaoFotograficaAssinaturaExecutor = new InspecaoFotograficaAssinaturaExecutor(cursor);
            }
            cursor.close();
        }
        return inspecaoFotograficaAssinaturaExecutor;

    }

    /**
     * Only the first row returned for the inspection is mapped, and no order is requested.
     */
    public InspecaoFotograficaAssinaturaExecutor localizarPorIdInspecaoFotografica(UUID idInspecaoFotografica) {
        InspecaoFotograficaAssinaturaExecutor inspecaoFotograficaAssinaturaExecutor = null;
        database = BaseHelper.getInstance().getReadableDatabase();

        Cursor cursor = database.query(tableName, columns, "idInspecaoFotografica = ?", new String[]{Funcoes.getStringUUID(idInspecaoFotografica)}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            inspecaoFotograficaAssinaturaExecutor = new InspecaoFotograficaAssinaturaExecutor(cursor);
        }
        cursor.close();
        return inspecaoFotograficaAssinaturaExecutor;
    }

    /**
     * Example: if inspection A already has a signature row with id X, saving a new bean for A
     * writes the new image into row X and returns X. The id the caller supplied is not used.
     */
    public UUID salvar(InspecaoFotograficaAssinaturaExecutor inspecaoFotograficaAssinaturaExecutor) {
        InspecaoFotograficaAssinaturaExecutor assinaturaExistente = localizarPorIdInspecaoFotografica(inspecaoFotograficaAssinaturaExecutor.getIdInspecaoFotografica());
        if (assinaturaExistente == null) {
            return insert(inspecaoFotograficaAssinaturaExecutor);
        }
        assinaturaExistente.setImagem(inspecaoFotograficaAssinaturaExecutor.getImagem());
        return update(assinaturaExistente);
    }
}
