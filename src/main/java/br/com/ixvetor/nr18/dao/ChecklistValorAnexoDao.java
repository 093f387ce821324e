/*
 * Keeps file attachments of checklist answers in checklist_valor_anexo, one row per stored file
 * path. Saving is insert-only: salvar skips any attachment whose id is already stored.
 * listarParaExportacao collects all attachments of a project by joining through checklist_valor
 * and loads each file's content. listarPorIdChecklistValor returns path-only rows for a single
 * answer.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.ChecklistValorAnexo;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChecklistValorAnexoDao {

    private SQLiteDatabase db;

    private static String tabela = "checklist_valor_anexo";

    /**
     * Columns requested by the id and answer lookups, read back by the bean's cursor constructor.
     */
    private String[] colunas = new String[]{"id", "idChecklistValor", "caminho"};

    private ContentValues gerarContentValues(ChecklistValorAnexo checklistValorAnexo) {
        ContentValues values = new ContentValues();

        // The generated id is set on the bean, so inserir returns it and the caller's object
        // carries it afterwards.
        if (checklistValorAnexo.getId() == null) {
            checklistValorAnexo.setId(UuidGenerator.getInstance().generate());
        }

        values.put("id", Funcoes.getStringUUID(checklistValorAnexo.getId()));
        values.put("idChecklistValor", Funcoes.getStringUUID(checklistValorAnexo.getIdChecklistValor()));
        values.put("caminho", checklistValorAnexo.getCaminho());
        return values;
    }


    private UUID inserir(ChecklistValorAnexo checklistValorAnexo) {
        ContentValues valores = gerarContentValues(checklistValorAnexo);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, valores);
        return checklistValorAnexo.getId();
    }


    /**
     * A null id returns null without touching the database; otherwise the first matching row is
     * returned, or null if none matches.
     */
    private ChecklistValorAnexo localizarPorId(UUID id) {
        if (id == null) {
            return null;
        }
        String[] args = new String[]{Funcoes.getStringUUID(id)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(tabela, colunas, "id = ?", args, null, null, null);
        ChecklistValorAnexo result = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = new ChecklistValorAnexo(cursor);
            break;
        }
        cursor.close();
        return result;
    }

    /**
     * Deletes only the database row for that id; a null id does nothing.
     */
    public void excluir(UUID id) {
        if (id == null) {
            return;
        }
        db = BaseHelper.getInstance().getWritableDatabase();
        db.delete(tabela, "id= ?", new String[]{Funcoes.getStringUUID(id)});
    }

    public List<ChecklistValorAnexo> listarParaExportacao(UUID idProjeto) {
        List<ChecklistValorAnexo> result = new ArrayList<>();
        String[] args = new String[]{Funcoes.getStringUUID(idProjeto)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.rawQuery("select ica.* from checklist_valor cv " +
                "inner join " + tabela + " ica on ica.idChecklistValor = cv.id " +
                "where cv.idObra = ?", args);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChecklistValorAnexo anexo = new ChecklistValorAnexo(cursor);
            // Content is loaded from the stored path. An attachment whose load returns null is
            // dropped, so the export list can be shorter than the joined rows.
            anexo.setArquivo(Funcoes.carregarArquivo(anexo.getCaminho()));

            if (anexo.getArquivo() != null) {
                result.add(anexo);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Rows come back in SQLite's default order, with only the path set and no file content loaded.
     */
    public List<ChecklistValorAnexo> listarPorIdChecklistValor(UUID idChecklistValor) {
        List<ChecklistValorAnexo> result = new ArrayList<>();
        String[] args = new String[]{Funcoes.getStringUUID(idChecklistValor)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(tabela, colunas, "idChecklistValor = ?", args, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChecklistValorAnexo anexo = new ChecklistValorAnexo(cursor);
            result.add(anexo);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public UUID salvar(ChecklistValorAnexo checklistValorAnexo) {
        // An attachment that is already stored keeps its row unchanged, even if its caminho
        // differs; only new attachments reach inserir.
        if (checklistValorAnexo.getId() != null && localizarPorId(checklistValorAnexo.getId()) != null) {
            return checklistValorAnexo.getId();
        } else {
            return inserir(checklistValorAnexo);
        }
    }

}
