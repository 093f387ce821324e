/*
 * Stores encarregado signatures of checklist history entries in checklist_historico_assinatura
 * using plain SQLiteDatabase calls on the shared BaseHelper. salvar upserts by the pair
 * idChecklistHistorico and idEncarregado. Both the update and the insert path build their values
 * in gerarContentValues, which also assigns a UUID when the entity has none. excluir is a soft
 * delete that stamps excluidoEm, while excluirNaoUtilizados hard-deletes rows whose checklist
 * history no longer exists.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaEncarregado;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ChecklistHistoricoAssinaturaDao{
    private static String tabela = "checklist_historico_assinatura";
    /**
     * Fetched again from BaseHelper on every call instead of being opened once.
     */
    private SQLiteDatabase db;
    /**
     * Columns read by every lookup; the resulting Cursor is handed to the entity constructor.
     */
    private String[] colunas = {"id", "idChecklistHistorico", "idEncarregado", "caminhoAssinatura", "imagem", "excluidoEm", "assinadoEm", "environmentId"};

    /**
     * Updates the row matching the entity id; if no row matches, nothing is written, but the id is
     * still returned.
     */
    private UUID alterar(ChecklistHistoricoAssinaturaEncarregado entidade) {
        ContentValues valores = gerarContentValues(entidade);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.update(tabela, valores, "id = ?", new String[] { Funcoes.getStringUUID(entidade.getId()) });
        return entidade.getId();
    }

    /**
     * Mutates the entity: a null id is replaced by a generated UUID so inserir can return it.
     * excluidoEm is stored as epoch milliseconds. A null excluidoEm or environmentId is written as
     * an explicit NULL, so an update clears an old value.
     */
    private ContentValues gerarContentValues(ChecklistHistoricoAssinaturaEncarregado entidade) {
        ContentValues valores = new ContentValues();
        if(entidade.getId() == null){
            entidade	.setId(UuidGenerator.getInstance().generate());
        }
        valores.put("id", Funcoes.getStringUUID(entidade.getId()));
        valores.put("idChecklistHistorico", Funcoes.getStringUUID(entidade.getIdChecklistHistorico()));
        valores.put("idEncarregado", Funcoes.getStringUUID(entidade.getIdEncarregado()));
        valores.put("caminhoAssinatura", entidade.getCaminhoAssinatura());
        valores.put("assinadoEm", entidade.getAssinadoEm());
        valores.put("imagem", entidade.getImagem());
        if(entidade.getExcluidoEm() != null) {
            valores.put("excluidoEm", entidade.getExcluidoEm().getTime());
        }else{
            valores.putNull("excluidoEm");
        }
        if(entidade.getEnvironmentId() != null) {
            valores.put("environmentId", Funcoes.getStringUUID(entidade.getEnvironmentId()));
        }else{
            valores.putNull("environmentId");
        }
        return valores;
    }
    /**
     * Returns the entity id, which gerarContentValues generated if it was null.
     */
    private UUID inserir(ChecklistHistoricoAssinaturaEncarregado entidade) {
        ContentValues valores = gerarContentValues(entidade);
        db = BaseHelper.getInstance().getWritableDatabase();
        db.insert(tabela, null, valores);
        return entidade.getId();
    }

    /**
     * Soft delete: the row stays and the lookups here still return it; a later salvar for the same
     * pair clears excluidoEm again.
     */
    public void excluir(ChecklistHistoricoAssinaturaEncarregado assinaturaEncarregado) {
        assinaturaEncarregado.setExcluidoEm(new Date());
        alterar(assinaturaEncarregado);
    }

    public void excluirNaoUtilizados() {
        db = BaseHelper.getInstance().getWritableDatabase();
        // Rows with a NULL idChecklistHistorico are kept, because NOT IN on NULL is not true in
        // SQL.
        db.delete(tabela, "idChecklistHistorico not in (select id from checklist_historico)", null);
    }

    /**
     * Includes soft-deleted rows. On an empty cursor, moveToFirst leaves isAfterLast true, so the
     * result is an empty list.
     */
    public List<ChecklistHistoricoAssinaturaEncarregado> listarPorIdChecklistHistorico(UUID id){
        String[] args = new String[] { Funcoes.getStringUUID(id) };
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(tabela, colunas, "idChecklistHistorico = ?", args, null, null, null);
        List<ChecklistHistoricoAssinaturaEncarregado> lista = new ArrayList<>();
        cursor.moveToFirst();
        while( !cursor.isAfterLast() ){
            lista.add(new ChecklistHistoricoAssinaturaEncarregado(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return lista;
    }

    public ChecklistHistoricoAssinaturaEncarregado localizarPorId(UUID id) {
        // A null id returns null without querying.
        if (id == null) {
            return null;
        }

        String[] args = new String[]{Funcoes.getStringUUID(id)};
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(tabela, colunas, "id = ?", args, null, null, null);
        ChecklistHistoricoAssinaturaEncarregado entidade = null;

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            entidade = new ChecklistHistoricoAssinaturaEncarregado(cursor);
        }

        cursor.close();
        return entidade;
    }

    /**
     * If one history has several encarregados, this returns whichever row SQLite yields first,
     * since the query sets no order.
     */
    public ChecklistHistoricoAssinaturaEncarregado localizarPorIdChecklistHistorico(UUID idChecklistHistorico) {
        ChecklistHistoricoAssinaturaEncarregado entidadeLocalizada = null;
        String[] args = new String[] { Funcoes.getStringUUID(idChecklistHistorico) };
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(tabela, colunas, "idChecklistHistorico = ?", args, null, null, null);
        cursor.moveToFirst();
        if( !cursor.isAfterLast() ){
            entidadeLocalizada = new ChecklistHistoricoAssinaturaEncarregado(cursor);
        }
        cursor.close();
        return entidadeLocalizada;
    }

    public ChecklistHistoricoAssinaturaEncarregado localizarPorIdChecklistHistoricoEIdEncarregado(UUID idChecklistHistorico, UUID idEncarregado) {
        ChecklistHistoricoAssinaturaEncarregado entidadeLocalizada = null;
        String[] args = new String[] { Funcoes.getStringUUID(idChecklistHistorico), Funcoes.getStringUUID(idEncarregado) };
        db = BaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query(tabela, colunas, "idChecklistHistorico = ? and idEncarregado = ?", args, null, null, null);
        cursor.moveToFirst();
        if( !cursor.isAfterLast() ){
            entidadeLocalizada = new ChecklistHistoricoAssinaturaEncarregado(cursor);
        }
        cursor.close();
        return entidadeLocalizada;
    }


    /**
     * Chave primária NÃO é auto increment, vai no contentvalues
     */
    public UUID salvar(ChecklistHistoricoAssinaturaEncarregado assinaturaEncarregado){
        // An existing row for the same history and encarregado is reused and keeps its id. Image,
        // path and environment are copied over, any soft delete is undone, and assinadoEm is set
        // to now. The caller's own id and assinadoEm matter only when a new row is inserted.
        ChecklistHistoricoAssinaturaEncarregado assinaturaDb = localizarPorIdChecklistHistoricoEIdEncarregado(assinaturaEncarregado.getIdChecklistHistorico(), assinaturaEncarregado.getIdEncarregado());
        if (assinaturaDb != null) {
            assinaturaDb.setImagem(assinaturaEncarregado.getImagem());
            assinaturaDb.setExcluidoEm(null);
            assinaturaDb.setCaminhoAssinatura(assinaturaEncarregado.getCaminhoAssinatura());
            assinaturaDb.setAssinadoEm(System.currentTimeMillis());
            assinaturaDb.setEnvironmentId(assinaturaEncarregado.getEnvironmentId());
            return alterar(assinaturaDb);
        } else {
            return inserir(assinaturaEncarregado);
        }
    }
}
