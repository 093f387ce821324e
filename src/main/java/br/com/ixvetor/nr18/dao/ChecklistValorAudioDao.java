/*
 * Keeps audio recordings of checklist answers in checklist_valor_audio, one row per file path, in
 * the same way as the attachment DAO. Rows are only ever inserted or deleted, never updated:
 * salvar returns the id of an already stored recording unchanged. Export joins through
 * checklist_valor on the project id and loads each recording's content, while the per-answer
 * listing returns path-only rows.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.ChecklistValorAudio;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChecklistValorAudioDao {

    private SQLiteDatabase db;

    private static String tabela = "checklist_valor_audio";

    /**
     * Column order for the lookups; the cursor is passed straight to the bean's constructor.
     */
    private String[] colunas = new String[]{"id", "idChecklistValor", "caminho"};

    private ContentValues gerarContentValues(ChecklistValorAudio checklistValorAudio) {
        ContentValues values = new ContentValues();

        // Setting the id on the bean is what lets inserir return it.
        if (checklistValorAudio.getId() == null) {
            checklistValorAudio.setId(UuidGenerator.getInstance().generate());
        }

        values.put("id", Funcoes.getStringUUID(checklistValorAudio.getId()));
        values.put("idChecklistValor", Funcoes.getStringUUID(checklistValorAudio.getIdChecklistValor()));
        values.put("caminho", checklistValorAudio.getCaminho());
        return values;
    }

    private UUID inserir(ChecklistValorAudio checklistValorAudio) {
        ContentValues valores = gerarContentValues(checklistValorAudio);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, valores);
        return checklistValorAudio.getId();
    }

    /**
     * A null id is a no-op; otherwise only the row is removed, with no file handling here.
     */
    public void excluir(UUID id) {
        if (id == null) {
            return;
        }
        db = BaseHelper.getInstance().getWritableDatabase();
        db.delete(tabela, "id = ?", new String[]{Funcoes.getStringUUID(id)});
    }

    public List<ChecklistValorAudio> listarParaExportacao(UUID idProjeto) {
        List<ChecklistValorAudio> result = new ArrayList<>();
        String[] args = new String[]{Funcoes.getStringUUID(idProjeto)};
        db = BaseHelper.getInstance().getReadableDatabase();
        // The alias a selects only audio columns, so the bean constructor sees the same column
        // names as in the single-table queries.
        Cursor cursor = db.rawQuery("select a.* from checklist_valor cv " +
                "inner join " + tabela + " a on a.idChecklistValor = cv.id " +
                "where cv.idObra = ?", args);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChecklistValorAudio audio = new ChecklistValorAudio(cursor);
            // Recordings whose content cannot be loaded from caminho, where carregarArquivo
            // returns null, are left out of the export.
            audio.setAudio(Funcoes.carregarArquivo(audio.getCaminho()));
            if (audio.getAudio() != null) {
                result.add(audio);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public List<ChecklistValorAudio> listarPorIdChecklistValor(UUID idChecklistValor) {
        List<ChecklistValorAudio> result = new ArrayList<>();
        String[] args = new String[]{Funcoes.getStringUUID(idChecklistValor)};
        db = BaseHelper.getInstance().getReadableDatabase();
        // No order is requested, so rows come back in SQLite's default order, without audio
        // content.
        Cursor cursor = db.query(tabela, colunas, "idChecklistValor = ?", args, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChecklistValorAudio audio = new ChecklistValorAudio(cursor);
            result.add(audio);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }


    /**
     * Public here, unlike in the attachment DAO. A null id returns null without a query; otherwise
     * the first matching row is returned, or null.
     */
    public ChecklistValorAudio localizarPorId(UUID id) {
        if (id == null) {
            return null;
        }
        String[] args = new String[]{Funcoes.getStringUUID(id)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(tabela, colunas, "id = ?", args, null, null, null);
        ChecklistValorAudio result = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = new ChecklistValorAudio(cursor);
            break;
        }
        cursor.close();
        return result;
    }


    public UUID salvar(ChecklistValorAudio checklistValorAudio) {
        // An existing recording is returned as is, with no update of caminho. A null or unknown id
        // goes to inserir, which keeps a non-null id as given.
        if (checklistValorAudio.getId() != null && localizarPorId(checklistValorAudio.getId()) != null) {
            return checklistValorAudio.getId();
        } else {
            return inserir(checklistValorAudio);
        }
    }

}
