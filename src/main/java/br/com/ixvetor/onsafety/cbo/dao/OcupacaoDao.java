/*
 * Stores and queries CBO occupation records in the cbo_ocupacao SQLite table through the shared
 * BaseHelper database. Each method fetches a fresh readable or writable database from BaseHelper
 * into the database field, so no call order is needed between them. The bulk insert also stores an
 * accent-stripped copy of each description in a fourth column. The filter search then matches
 * against that copy, so a search finds a description whether or not the typed text carries
 * accents.
 */
package br.com.ixvetor.onsafety.cbo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.onsafety.cbo.bean.Ocupacao;
import br.com.ixvetor.utils.FuncoesString;

import java.util.ArrayList;
import java.util.List;

public class OcupacaoDao {

	/**
	 * Column order requested by the query-based lookups; Ocupacao(cursor) builds each item from
	 * the returned row.
	 */
	private String[] columns = { "id", "codigo", "descricao", "descricaoNormalizada"};
	private static String tableName = "cbo_ocupacao";
    private SQLiteDatabase database;
	
	public void excluirTodos() {
		database = BaseHelper.getInstance().getWritableDatabase();
		database.delete(tableName, null, null);
	}
	
	public void inserirLote(final List<Ocupacao> itens) {
		
		// No column list is given, so values bind by table position: id, codigo, descricao,
		// descricaoNormalizada.
		final String sql = "insert into cbo_ocupacao values (?, ?, ?, ?)";
		
		database = BaseHelper.getInstance().getWritableDatabase();
		
		SQLiteStatement insertStmt = database.compileStatement(sql);
		
		// All rows go in one transaction: if any execute throws, the finally block ends it without
		// setTransactionSuccessful and every row of the batch is rolled back.
		database.beginTransaction();
		
		try {
			
			for (Ocupacao item : itens) {
				// Resets the previous row's bound values before binding the next item.
				insertStmt.clearBindings();
				insertStmt.bindLong(1, item.getId());
				insertStmt.bindString(2, item.getCodigo());
				insertStmt.bindString(3, item.getDescricao());
				insertStmt.bindString(4, FuncoesString.removerAcentuacao(item.getDescricao()));
				insertStmt.execute();				
			}

			database.setTransactionSuccessful();
			
		} finally {
			insertStmt.close();
			database.endTransaction();
		}		
	}
	
	public List<Ocupacao> listarPorCodigoCbo(final String codigo) {
		
		// A null code yields null, while an unknown code yields an empty list, so callers must
		// handle both.
		if(codigo == null) {
			return null;
		}
		
		final String selection = "codigo = ?";
		
		final String[] selectionArgs = { codigo };
		
		database = BaseHelper.getInstance().getReadableDatabase();
		final Cursor cursor = database.query(tableName, columns, selection, selectionArgs, null, null, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		
		final List<Ocupacao> itens = new ArrayList<Ocupacao>();
		
		while(!cursor.isAfterLast()){
			itens.add(new Ocupacao(cursor));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return itens;
		
	}
	
	public List<Ocupacao> listarPorFiltro(final String filtro) {
		
		final List<Ocupacao> itens = new ArrayList<Ocupacao>();
		
		database = BaseHelper.getInstance().getReadableDatabase();
		
		final String sql = "select o.* from cbo_ocupacao o where (o.descricao like ? or o.descricaoNormalizada like ? or o.codigo like ?) order by o.descricao limit 100";
		// Description and normalized description match anywhere, the code only as a prefix; e.g.
		// filtro "71" matches codes starting with 71 but not codes merely containing it. Results
		// are capped at 100, sorted by description.
		final String[] param = { "%" + filtro + "%", "%" + FuncoesString.removerAcentuacao(filtro) + "%", filtro + "%" };
		final Cursor cursor = database.rawQuery(sql, param);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){
			itens.add(new Ocupacao(cursor));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return itens;
		
	}
	
	public Ocupacao localizarPorId(final Long id) {
		
		if(id == null) {
			return null;
		}
		
		final String selection = "id = ?";
		
		final String[] selectionArgs = { id.toString() };
		
		database = BaseHelper.getInstance().getReadableDatabase();
		final Cursor cursor = database.query(tableName, columns, selection, selectionArgs, null, null, null);
		cursor.moveToFirst();
	
		Ocupacao item = null;
		
		// Only the first matching row is read; with no match the method returns null.
		if(!cursor.isAfterLast()){
			item = new Ocupacao(cursor);
		}
		
		cursor.close();
		
		return item;
		
	}
	
	public boolean temRegistro() {
		
		database = BaseHelper.getInstance().getReadableDatabase();
		
		final String sql = "select o.id from cbo_ocupacao o limit 1";
		final Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		
		Long id = null;
		
		if(!cursor.isAfterLast()){
			// Long.valueOf makes id non-null whenever any row exists, so the result is true
			// exactly when the table has at least one row.
			id = Long.valueOf(cursor.getLong(cursor.getColumnIndex("id")));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return id != null;
		
	}
}
