/*
 * Generic SQLite persistence for versioned records: subclasses set the table and column list and
 * convert between rows and beans, while this class implements insert, update, version-gated save,
 * soft or hard delete and lookup by id. salvar inserts when the id is null or not found, and
 * updates only when the incoming version is greater than the stored one. excluir deactivates
 * exported records with a fresh version but deletes unexported ones. Overloads without a database
 * argument take one from the BaseHelper singleton and keep it in the shared db field. Overloads
 * that take a database let callers group work, as salvarLista does in one transaction.
 */
package br.com.ixvetor.onsafety.base.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.onsafety.base.bean.BaseVersaoBean;
import br.com.ixvetor.utils.Funcoes;

import java.util.List;
import java.util.UUID;

public abstract class BaseVersaoDao {

    /**
     * Holds the last connection fetched by a no-argument overload; each such call overwrites it.
     */
    protected SQLiteDatabase db;
    /**
     * tabela and colunas must be set by the subclass before any method runs, since every query and
     * write uses them.
     */
    protected String tabela;
    protected String[] colunas;

    protected abstract BaseVersaoBean preencherObjeto(Cursor c);

    protected abstract ContentValues gerarContentValues(BaseVersaoBean baseBean);

    /**
     * Returns the bean's own id, not the SQLite row id that insert returns.
     */
    protected UUID inserir(SQLiteDatabase db, BaseVersaoBean obj) {
        ContentValues cv = gerarContentValues(obj);

        db.insert(tabela, null, cv);

        return obj.getId();
    }

    /**
     * Matches the row whose id column equals the bean's id string and writes every value that
     * gerarContentValues produced.
     */
    protected UUID alterar(SQLiteDatabase db1, BaseVersaoBean obj) {
        ContentValues cv = gerarContentValues(obj);

        String whereClause = "id = ?";
        String[] whereArgs = new String[]{Funcoes.getStringUUID(obj.getId())};

        db1.update(tabela, cv, whereClause, whereArgs);

        return obj.getId();
    }

    public void excluir(UUID id) throws Exception {
        db = BaseHelper.getInstance().getWritableDatabase();
        excluir(db, id);
    }

    public void excluirDoApp(UUID id) {
        db = BaseHelper.getInstance().getWritableDatabase();

        String whereClause = "id = ?";
        String[] whereArgs = new String[]{Funcoes.getStringUUID(id)};
        db.delete(tabela, whereClause, whereArgs);
    }

    /**
     * An id with no row is a no-op. An exported record is kept with ativo false and versao reset
     * to now, so the deactivation carries a newer version than the stored row. An unexported
     * record is removed from the table.
     */
    public void excluir(SQLiteDatabase db1, UUID id) throws Exception {
        BaseVersaoBean obj = localizarPorId(db1, id);
        if (obj == null) return;
        if (obj.isExportado()) {
            Log.d(Moblean.PACOTE_MOBLEAN, String.format("Registro [%s] inativo exportado, inativando...", obj
                    .getClass()
                    .getSimpleName()));

            obj.setAtivo(false);
            obj.setVersao(System.currentTimeMillis());
            alterar(db1, obj);
        } else {
            Log.d(Moblean.PACOTE_MOBLEAN, String.format("Registro [%s] inativo não exportado, excluindo...", obj
                    .getClass()
                    .getSimpleName()));

            String whereClause = "id = ?";
            String[] whereArgs = new String[]{Funcoes.getStringUUID(id)};
            db1.delete(tabela, whereClause, whereArgs);
        }
    }

    /**
     * Exclui permanentemente o registro sem verificar a flag exportado
     *
     * @param db   conexão com banco de dados
     * @param id   do objeto a ser excluído
     * @throws Exception
     */
    public void excluirPermanentemente(SQLiteDatabase db, UUID id) throws Exception {
        String whereClause = "id = ?";
        String[] whereArgs = new String[]{Funcoes.getStringUUID(id)};
        Log.d(Moblean.PACOTE_MOBLEAN, String.format("Tabela [%s] id: %s , excluindo...", tabela, id));
        db.delete(tabela, whereClause, whereArgs);
    }

    /**
     * A null id returns null without opening a database.
     */
    public BaseVersaoBean localizarPorId(UUID id) {
        if (id == null) {
            return null;
        } else {
            db = BaseHelper.getInstance().getReadableDatabase();
            return localizarPorId(db, id);
        }
    }

    public BaseVersaoBean localizarPorId(SQLiteDatabase db, UUID id) {
        String selection = "id = ?";

        String[] selectionArgs = new String[]{Funcoes.getStringUUID(id)};

        Cursor c = db.query(tabela, colunas, selection, selectionArgs, null,
                null, null);

        BaseVersaoBean result = null;

        // On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast
        // yields null. When rows exist, only the first one is read.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            result = preencherObjeto(c);
        }

        c.close();

        return result;
    }

    /**
     * Sets the flag on the caller's bean in memory as well, and rewrites the whole row, not just
     * the flag.
     */
    public void marcarExportado(BaseVersaoBean obj) {
        db = BaseHelper.getInstance().getWritableDatabase();

        obj.setExportado(true);

        alterar(db, obj);
    }

    public UUID salvar(BaseVersaoBean obj) {
        db = BaseHelper.getInstance().getWritableDatabase();

        return salvar(db, obj);
    }

    /**
     * Both the stored and the incoming versao must be non-null for compareTo. Example: with a
     * stored version of 100, an incoming 150 updates the row, while an incoming 100 or 90 changes
     * nothing and returns the stored id.
     */
    public UUID salvar(SQLiteDatabase db1, BaseVersaoBean obj) {

        if (obj.getId() == null) {
            return inserir(db1, obj);
        } else {
            BaseVersaoBean objAtual = localizarPorId(db1, obj.getId());

            if (objAtual == null) {
                Log.d(Moblean.PACOTE_MOBLEAN, String.format("Registro [%s] não existente, inserir...", obj
                        .getClass()
                        .getSimpleName()));

                return inserir(db1, obj);
            } else if (objAtual.getVersao()
                    .compareTo(obj.getVersao()) < 0) {
                Log.d(Moblean.PACOTE_MOBLEAN, String.format("Registro [%s] versao atual: %s, versao nova: %s, alterar...", obj
                        .getClass()
                        .getSimpleName(), objAtual.getVersao(), obj.getVersao()));

                return alterar(db1, obj);
            } else {
                Log.d(Moblean.PACOTE_MOBLEAN, String.format("Registro [%s] com a mesma versão do existente. Nada será feito", obj
                        .getClass()
                        .getSimpleName()));

                return objAtual.getId();
            }
        }
    }

    /**
     * The whole list runs in one transaction. Inactive items are hard-deleted whatever their
     * export flag, and if that delete throws, the item is saved instead. An exception from salvar
     * skips setTransactionSuccessful, so endTransaction rolls back every item.
     */
    public void salvarLista(List<? extends BaseVersaoBean> lista) {
        db = BaseHelper.getInstance().getWritableDatabase();

        db.beginTransaction();
        try {

            for (BaseVersaoBean baseVersaoBean : lista) {
                if (baseVersaoBean.isAtivo()) {
                    Log.d(Moblean.PACOTE_MOBLEAN, String.format("Registro [%s] ativo, salvando...", baseVersaoBean
                            .getClass()
                            .getSimpleName()));

                    salvar(db, baseVersaoBean);
                } else {
                    try {
                        Log.d(Moblean.PACOTE_MOBLEAN, String.format("Registro [%s] inativo, excluindo...", baseVersaoBean
                                .getClass()
                                .getSimpleName()));

                        excluirPermanentemente(db, baseVersaoBean.getId());
                    } catch (Exception e) {
                        Log.d(Moblean.PACOTE_MOBLEAN, String.format("Registro [%s] inativo, erro ao excluir, salvando...", baseVersaoBean
                                .getClass()
                                .getSimpleName()));

                        salvar(db, baseVersaoBean);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long ultimaVersaoImportada() {
        db = BaseHelper.getInstance().getReadableDatabase();
        return ultimaVersaoImportada(db);
    }

    /**
     * Returns the highest versao among rows with exportado = 1, using a descending sort limited to
     * one row, or 0 when no exported row exists.
     */
    public long ultimaVersaoImportada(SQLiteDatabase db) {

        Cursor c = db.query(tabela, new String[]{"versao"},
                "exportado = 1", null, null, null, "versao desc", "1");

        c.moveToFirst();

        long result = 0;
        if (!c.isAfterLast()) {
            result = c.getLong(c.getColumnIndex("versao"));
        }

        c.close();

        return result;
    }
}
