/*
 * Persists one executor signature image per checklist history entry in the
 * checklist_historico_assinatura_executor table through raw Android SQLite calls. salvar looks the
 * row up by history id and either rewrites that row's image or inserts a new one, so callers keyed
 * by history id never need the row id. Each method fetches the database from the BaseHelper
 * singleton into the shared db field just before using it.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaExecutor;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.UUID;

public class ChecklistHistoricoAssinaturaExecutorDao {

    private SQLiteDatabase db;

    private static String tabela = "checklist_historico_assinatura_executor";

    /**
     * Columns fetched by the lookup query; the cursor built from them is handed straight to the
     * bean's constructor.
     */
    private String[] colunas = new String[]{"id", "idChecklistHistorico", "imagem"};

    private UUID alterar(ChecklistHistoricoAssinaturaExecutor assinaturaExecutor) {
        ContentValues valores = gerarContentValues(assinaturaExecutor);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, valores, "id = ?", new String[]{Funcoes.getStringUUID(assinaturaExecutor.getId())});
        return assinaturaExecutor.getId();
    }

    /**
     * Gives the bean itself a fresh UUID when it has none, so inserir can return the generated id
     * afterwards.
     */
    private ContentValues gerarContentValues(ChecklistHistoricoAssinaturaExecutor assinaturaExecutor) {
        ContentValues values = new ContentValues();
        if (assinaturaExecutor.getId() == null) {
            assinaturaExecutor.setId(UuidGenerator.getInstance().generate());
        }
        values.put("id", Funcoes.getStringUUID(assinaturaExecutor.getId()));
        values.put("idChecklistHistorico", Funcoes.getStringUUID(assinaturaExecutor.getIdChecklistHistorico()));
        values.put("imagem", assinaturaExecutor.getImagem());
        return values;
    }

    private UUID inserir(ChecklistHistoricoAssinaturaExecutor assinaturaExecutor) {
        ContentValues valores = gerarContentValues(assinaturaExecutor);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, valores);
        return assinaturaExecutor.getId();
    }

    /**
     * Deletes signatures whose history row no longer exists in checklist_historico. Under SQL NOT
     * IN, a row with a null idChecklistHistorico is kept whenever checklist_historico has any
     * rows.
     */
    public void excluirNaoUtilizados() {
        db = BaseHelper.getInstance().getWritableDatabase();
        db.delete(tabela, "idChecklistHistorico not in (select id from checklist_historico)", null);
    }

    public ChecklistHistoricoAssinaturaExecutor localizarPorIdChecklistHistorico(UUID idChecklistHistorico) {
        String[] args = new String[]{Funcoes.getStringUUID(idChecklistHistorico)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(tabela, colunas, "idChecklistHistorico = ?", args, null, null, null);
        ChecklistHistoricoAssinaturaExecutor result = null;
        // Reads at most the first matching row, because the loop stops after one pass; null is
        // returned when nothing matches.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = new ChecklistHistoricoAssinaturaExecutor(cursor);
            break;
        }
        cursor.close();
        return result;

    }

    public UUID salvar(ChecklistHistoricoAssinaturaExecutor assinaturaExecutor) {
        // An existing row keeps its own id and only its image is replaced, so the returned UUID
        // can differ from the argument's id.
        ChecklistHistoricoAssinaturaExecutor oldAssinatura = localizarPorIdChecklistHistorico(assinaturaExecutor.getIdChecklistHistorico());
        if (oldAssinatura != null) {
            oldAssinatura.setImagem(assinaturaExecutor.getImagem());
            return alterar(oldAssinatura);
        } else {

            return inserir(assinaturaExecutor);
        }
    }


}
