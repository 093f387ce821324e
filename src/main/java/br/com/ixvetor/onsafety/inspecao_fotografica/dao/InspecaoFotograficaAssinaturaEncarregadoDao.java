package br.com.ixvetor.onsafety.inspecao_fotografica.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.onsafety.inspecao_fotografica.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.UUID;

/**
 * salvar looks up rows by idInspecaoFotografica and inserts only when none is found. Saving
 * through it keeps one signature row per inspection.
 */
public class InspecaoFotograficaAssinaturaEncarregadoDao {
    private String[] columns = new String[]{"id", "idInspecaoFotografica", "idEncarregado", "caminhoAssinatura", "imagem", "excluidoEm", "assinadoEm"};
    private SQLiteDatabase database;
    private static String tableName = "inspecao_fotografica_assinatura_encarregado";

    /**
     * Targets the row by the bean's own id. The bean is expected to come from a lookup, so the id
     * already matches a stored row.
     */
    private UUID update(InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado) {
        ContentValues contentValues = toContentValues(inspecaoFotograficaAssinaturaEncarregado);
        database = BaseHelper.getInstance().getWritableDatabase();
        database.update(tableName, contentValues, "id = ?", new String[]{Funcoes.getStringUUID(inspecaoFotograficaAssinaturaEncarregado.getId())});
        return inspecaoFotograficaAssinaturaEncarregado.getId();
    }

    /**
     * Gives the bean an id if it has none. This changes the caller's object, so insert and update
     * can return that id.
     */
    private ContentValues toContentValues(InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado) {
        ContentValues contentValues = new ContentValues();
        if (inspecaoFotograficaAssinaturaEncarregado.getId() == null) {
            inspecaoFotograficaAssinaturaEncarregado.setId(UuidGenerator.getInstance().generate());
        }
        String[] strArr = columns;
	    contentValues.put(strArr[0], Funcoes.getStringUUID(inspecaoFotograficaAssinaturaEncarregado.getId()));
	    contentValues.put(strArr[1], Funcoes.getStringUUID(inspecaoFotograficaAssinaturaEncarregado.getIdInspecaoFotografica()));
	    contentValues.put(strArr[2], Funcoes.getStringUUID(inspecaoFotograficaAssinaturaEncarregado.getIdEncarregado()));
	    contentValues.put(strArr[3], inspecaoFotograficaAssinaturaEncarregado.getCaminhoAssinatura());
	    contentValues.put(strArr[6], inspecaoFotograficaAssinaturaEncarregado.getAssinadoEm());
	    contentValues.put(strArr[4], inspecaoFotograficaAssinaturaEncarregado.getImagem());
        // Writes NULL explicitly when there is no deletion date. An update then clears a
        // previously stored excluidoEm.
        if (inspecaoFotograficaAssinaturaEncarregado.getExcluidoEm() != null) {
		    contentValues.put(strArr[5], Long.valueOf(inspecaoFotograficaAssinaturaEncarregado.getExcluidoEm().getTime()));
        } else {
		    contentValues.putNull(strArr[5]);
        }
        return contentValues;
    }

    private UUID insert(InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado) {
        ContentValues contentValues = toContentValues(inspecaoFotograficaAssinaturaEncarregado);
        database = BaseHelper.getInstance().getWritableDatabase();
        database.insert(tableName, null, contentValues);
        return inspecaoFotograficaAssinaturaEncarregado.getId();
    }

    /**
     * Returns null for a null id or when no row matches. Only the first matching row is read.
     */
    public InspecaoFotograficaAssinaturaEncarregado localizarPorId(UUID uuid) {
        InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado = null;
        if (uuid != null) {
            database = BaseHelper.getInstance().getReadableDatabase();

            String[] strArr = columns;
            Cursor query = database.query(tableName, strArr, "id = ?", new String[]{Funcoes.getStringUUID(uuid)}, null, null, null);
            query.moveToFirst();
            if (!query.isAfterLast()) {
                inspecaoFotograficaAssinaturaEncarregado = new InspecaoFotograficaAssinaturaEncarregado(query);
            }
            query.close();
        }
        return inspecaoFotograficaAssinaturaEncarregado;

    }

    /**
     * Returns the first row for the inspection, or null when it has none.
     */
    public InspecaoFotograficaAssinaturaEncarregado localizarPorIdInspecaoFotografica(UUID uuid) {
        InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado = null;
        database = BaseHelper.getInstance().getReadableDatabase();

        String[] strArr = columns;

        Cursor query = database.query(tableName, strArr, "idInspecaoFotografica = ?", new String[]{Funcoes.getStringUUID(uuid)}, null, null, null);
        query.moveToFirst();
        if (!query.isAfterLast()) {
            inspecaoFotograficaAssinaturaEncarregado = new InspecaoFotograficaAssinaturaEncarregado(query);
        }
        query.close();
        return inspecaoFotograficaAssinaturaEncarregado;
    }

    /**
     * When a row already exists, only the image is copied onto it. Its id, encarregado, path,
     * signing time and deletion date keep their stored values. The stored row's id is returned,
     * not the argument's.
     */
    public UUID salvar(InspecaoFotograficaAssinaturaEncarregado inspecaoFotograficaAssinaturaEncarregado) {
        InspecaoFotograficaAssinaturaEncarregado localizarPorIdInspecaoFotografica = localizarPorIdInspecaoFotografica(inspecaoFotograficaAssinaturaEncarregado.getIdInspecaoFotografica());
        if (localizarPorIdInspecaoFotografica == null) {
            return insert(inspecaoFotograficaAssinaturaEncarregado);
        }
        localizarPorIdInspecaoFotografica.setImagem(inspecaoFotograficaAssinaturaEncarregado.getImagem());
        return update(localizarPorIdInspecaoFotografica);
    }
}
