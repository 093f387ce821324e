/*
 * Stores checklist history entries of a project (idObra) in the checklist_historico table using
 * Android SQLite. salvar chooses between insert and update by asking ChecklistHistoricoService
 * whether the id is already stored, and gerarContentValues builds the row for both paths. Export
 * reads the newest entry of a project and joins in its executor signature image through
 * ChecklistHistoricoAssinaturaExecutorDao. The db field is refreshed from BaseHelper on every
 * call.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaExecutor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.UUID;

public class ChecklistHistoricoDao {

    private SQLiteDatabase db;

    private static String tabela = "checklist_historico";

    private UUID alterar(ChecklistHistorico checklistHistorico) {
        ContentValues valores = gerarContentValues(checklistHistorico);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, valores, "id = ?", new String[]{Funcoes.getStringUUID(checklistHistorico.getId())});
        return checklistHistorico.getId();

    }

    /**
     * Gives the bean a new UUID when it has none, which both the insert and the returned id rely
     * on. Dates are written as epoch milliseconds from getTime. A null date becomes an explicit
     * SQL NULL rather than being left out, so an update clears it.
     */
    private ContentValues gerarContentValues(ChecklistHistorico checklistHistorico) {
        ContentValues values = new ContentValues();
        if (checklistHistorico.getId() == null) {
            checklistHistorico.setId(UuidGenerator.getInstance().generate());
        }

        values.put("id", Funcoes.getStringUUID(checklistHistorico.getId()));
        values.put("idObra", Funcoes.getStringUUID(checklistHistorico.getIdObra()));


        if (checklistHistorico.getDataHoraCriacao() == null)
            values.putNull("dataHoraCriacao");
        else
            values.put("dataHoraCriacao", checklistHistorico.getDataHoraCriacao().getTime());
        if (checklistHistorico.getDataHoraPreenchimento() == null)
            values.putNull("dataHoraPreenchimento");
        else
            values.put("dataHoraPreenchimento", checklistHistorico.getDataHoraPreenchimento().getTime());
        values.put("caminhoAssinaturaExecutor", checklistHistorico.getCaminhoAssinaturaExecutor());
        values.put("observacao", checklistHistorico.getObservacao());
        values.put("exportado", checklistHistorico.isExportado());
        values.put("idEnderecoInicio", Funcoes.getStringUUID(checklistHistorico.getIdEnderecoInicio()));
        values.put("idEnderecoFinal", Funcoes.getStringUUID(checklistHistorico.getIdEnderecoFinal()));

        return values;
    }

    private UUID inserir(ChecklistHistorico checklistHistorico) {
        try {
            ContentValues valores = gerarContentValues(checklistHistorico);
            db = BaseHelper.getInstance().getWritableDatabase();
            db.insert(tabela, null, valores);
        } catch (RuntimeException ex) {
            throw ex;
        }
        return checklistHistorico.getId();
    }

    /**
     * Sets the same observation on every history row of the project, not on a single entry.
     */
    public void alterarObservacao(UUID idProjeto, String observacao) {
        ContentValues values = new ContentValues();
        values.put("observacao", observacao);

        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, values, "idObra = ?", new String[]{Funcoes.getStringUUID(idProjeto)});
    }

    /**
     * Removes all history rows of the project without touching signature rows;
     * excluirNaoUtilizados in the signature DAO deletes signatures whose history id is gone.
     */
    public void excluirProjeto(final UUID idProjeto) {
        db = BaseHelper.getInstance().getWritableDatabase();
        db.delete(tabela, "idObra = ?", new String[]{Funcoes.getStringUUID(idProjeto)});

    }

    public ChecklistHistorico localizarParaExportacao(UUID idProjeto) {
        db = BaseHelper.getInstance().getReadableDatabase();
        String[] args = new String[]{Funcoes.getStringUUID(idProjeto)};
        // Newest first by dataHoraCriacao. SQLite sorts NULL as the smallest value, so entries
        // without a creation time come last and are picked only when no dated entry exists.
        Cursor cursor = db.rawQuery("select ch.* from " + tabela + " ch " +
                "where ch.idObra = ? " +
                "order by ch.dataHoraCriacao desc ", args);

        ChecklistHistorico result = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = new ChecklistHistorico(cursor);

            // Only the first row reaches here, and its signature image is attached for export when
            // one is stored.
            ChecklistHistoricoAssinaturaExecutor assinaturaExecutor = new ChecklistHistoricoAssinaturaExecutorDao().localizarPorIdChecklistHistorico(result.getId());
            if (assinaturaExecutor != null) {
                result.setArquivoAssinaturaExecutor(assinaturaExecutor.getImagem());
            }

            break;
        }
        cursor.close();
        return result;
    }

    public UUID salvar(ChecklistHistorico checklistHistorico) {
        // A non-null id that the service cannot find is inserted under that same id, because
        // gerarContentValues generates an id only when it is null.
        if (checklistHistorico.getId() == null || new ChecklistHistoricoService().localizar(checklistHistorico.getId()) == null) {
            return inserir(checklistHistorico);
        } else {
            return alterar(checklistHistorico);
        }
    }

}
