/*
 * Keeps the links between a safety route item and its checklists in rota_seguranca_item_checklist,
 * one row per pair. A link can be added on its own through salvar, which skips a pair already
 * stored. Many links can be added at once through inserirLote inside a single transaction.
 * excluirPorIdItem removes every link of an item. No id is ever generated here, so callers must
 * set each id before saving.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import br.com.ixvetor.nr18.bean.RotaSegurancaItemChecklist;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RotaSegurancaItemChecklistDao {

	private static String tabela = "rota_seguranca_item_checklist";

	private String[] colunas = {"id", "idRotaSegurancaItem", "idChecklist"};

	private SQLiteDatabase db;

	private void inserir(RotaSegurancaItemChecklist rotaSegurancaItemChecklist) {

		ContentValues cv = gerarContentValues(rotaSegurancaItemChecklist);

		db = BaseHelper.getInstance().getWritableDatabase();

		db.insert(tabela, null, cv);

	}

	/**
	 * The id is written exactly as the bean holds it, with no fallback to a generated UUID.
	 */
	private ContentValues gerarContentValues(RotaSegurancaItemChecklist rotaSegurancaItemChecklist) {

		ContentValues cv = new ContentValues();

		cv.put("id", Funcoes.getStringUUID(rotaSegurancaItemChecklist.getId()));
		cv.put("idRotaSegurancaItem", Funcoes.getStringUUID(rotaSegurancaItemChecklist.getIdRotaSegurancaItem()));
		cv.put("idChecklist", Funcoes.getStringUUID(rotaSegurancaItemChecklist.getIdChecklist()));

		return cv;	

	}

	public void excluirPorIdItem(UUID idRotaSegurancaItem) {

		String[] args = {Funcoes.getStringUUID(idRotaSegurancaItem)};

		db = BaseHelper.getInstance().getReadableDatabase();
		// Physically deletes every link of the item; nothing here is soft-deleted.
		db.delete(tabela, "idRotaSegurancaItem = ?", args);
	}

	public void inserirLote(List<RotaSegurancaItemChecklist> checklists) {

		// The insert has no column list, so the three values bind by position and the bind order
		// below must match the table's declared column order.
		String sql = "insert into rota_seguranca_item_checklist values (?, ?, ?)";


		db = BaseHelper.getInstance().getWritableDatabase();
		SQLiteStatement stmt = db.compileStatement(sql);
		// The statement is compiled once and reused for each row. The transaction makes the batch
		// all-or-nothing: if any execute throws, setTransactionSuccessful is skipped and
		// endTransaction rolls back. An empty list commits an empty transaction.
		db.beginTransaction();
		try {
			// Unlike salvar, no lookup is made here, so pairs that are already stored are not
			// skipped.
			for (RotaSegurancaItemChecklist checklist : checklists) {
				stmt.clearBindings();
				stmt.bindString(1, Funcoes.getStringUUID(checklist.getId()));
				stmt.bindString(2, Funcoes.getStringUUID(checklist.getIdRotaSegurancaItem()));
				stmt.bindString(3, Funcoes.getStringUUID(checklist.getIdChecklist()));
				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			stmt.close();
		}
	}

	public List<RotaSegurancaItemChecklist> listarPorIdItem(UUID idRotaSegurancaItem){
		List<RotaSegurancaItemChecklist> rotaSegurancaItemChecklists = new ArrayList<RotaSegurancaItemChecklist>();

		String[] args = {Funcoes.getStringUUID(idRotaSegurancaItem)};

		db = BaseHelper.getInstance().getReadableDatabase();

		Cursor cur = db.query(tabela, colunas, "idRotaSegurancaItem = ?", args, null, null, null);

		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			rotaSegurancaItemChecklists.add(new RotaSegurancaItemChecklist(cur));
			cur.moveToNext();
		}

		cur.close();

		return rotaSegurancaItemChecklists;
	}

	public RotaSegurancaItemChecklist localizar(UUID idChecklist, UUID idRotaSegurancaItem) {

		if (null == idChecklist || null == idRotaSegurancaItem) {
			return null;
		} 
		else {

			String[] args = {Funcoes.getStringUUID(idChecklist), Funcoes.getStringUUID(idRotaSegurancaItem)};

			db = BaseHelper.getInstance().getReadableDatabase();

			Cursor cur = db.query(tabela, colunas, "idChecklist = ? and idRotaSegurancaItem = ?", args, null, null, null);

			RotaSegurancaItemChecklist rotaSegurancaItemChecklist = null;
			cur.moveToFirst();
			if(!cur.isAfterLast()) {
				rotaSegurancaItemChecklist = new RotaSegurancaItemChecklist(cur);
			}

			cur.close();

			return rotaSegurancaItemChecklist;
		}

	}

	public void salvar(RotaSegurancaItemChecklist rotaSegurancaItemChecklist) {

		// A duplicate is judged by the (idChecklist, idRotaSegurancaItem) pair, not by id. A null
		// in either makes localizar return null, which leads to an insert.
		RotaSegurancaItemChecklist item = this.localizar(rotaSegurancaItemChecklist.getIdChecklist(), rotaSegurancaItemChecklist.getIdRotaSegurancaItem());
		if (item == null) {
			inserir(rotaSegurancaItemChecklist);
		} else {
			return;
		}

	}

}
