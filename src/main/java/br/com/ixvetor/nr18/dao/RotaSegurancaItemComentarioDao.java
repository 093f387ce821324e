/*
 * Stores comments on safety route items in rota_seguranca_item_comentario. Deleting a single
 * comment is a soft delete: excluir stamps excluidoEm and saves through alterar. The lookups
 * localizar and listarPorIdRotaSegurancaItem skip stamped rows, while the private localizarPorId
 * used by salvar and excluir sees every row. excluirPorRotaItem instead deletes an item's comments
 * outright. listarParaExportacao collects a project's comments through a join on
 * rota_seguranca_item, stamped ones included.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.RotaSegurancaItemComentario;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RotaSegurancaItemComentarioDao {

	private static String tabela = "rota_seguranca_item_comentario";

	private String[] colunas = {"id", "idRotaSegurancaItem", "comentario", "dataComentario", "excluidoEm", "versao", "idUsuario"};

	private SQLiteDatabase db;

	public UUID inserir(RotaSegurancaItemComentario rotaSegurancaItemComentario) {

		ContentValues cv = gerarContentValues(rotaSegurancaItemComentario);

		db = BaseHelper.getInstance().getWritableDatabase();

		db.insert(tabela, null, cv);

		return rotaSegurancaItemComentario.getId();
	}

	private ContentValues gerarContentValues(RotaSegurancaItemComentario rotaSegurancaItemComentario) {

		ContentValues cv = new ContentValues();

		// A null id gets a generated UUID set on the bean, so inserir returns the new key and
		// later saves of the same bean update the row instead of inserting again.
		if (null == rotaSegurancaItemComentario.getId()) {
			rotaSegurancaItemComentario.setId(UuidGenerator.getInstance().generate());
		}

		cv.put("id", Funcoes.getStringUUID(rotaSegurancaItemComentario.getId()));
		cv.put("idRotaSegurancaItem", Funcoes.getStringUUID(rotaSegurancaItemComentario.getIdRotaSegurancaItem()));
		cv.put("comentario", rotaSegurancaItemComentario.getComentario());
		cv.put("idUsuario", Funcoes.getStringUUID(rotaSegurancaItemComentario.getIdUsuario()));

		// Null dates become SQL NULL and other dates become epoch milliseconds. A NULL excluidoEm
		// is what the filtered queries treat as not deleted.
		if (null == rotaSegurancaItemComentario.getDataComentario()) {
			cv.putNull("dataComentario");
		} else {
			cv.put("dataComentario", rotaSegurancaItemComentario.getDataComentario().getTime());
		}

		if (null == rotaSegurancaItemComentario.getExcluidoEm()) {
			cv.putNull("excluidoEm");
		} else {
			cv.put("excluidoEm", rotaSegurancaItemComentario.getExcluidoEm().getTime());
		}

		cv.put("versao", rotaSegurancaItemComentario.getVersao());

		return cv;	

	}

	/**
	 * Matches regardless of excluidoEm, so it also finds soft-deleted comments.
	 */
	private RotaSegurancaItemComentario localizarPorId(UUID uuid) {

		if (uuid == null) return null;

		String[] args = {Funcoes.getStringUUID(uuid)};

		db = BaseHelper.getInstance().getReadableDatabase();

		Cursor cur = db.query(tabela, colunas, "id = ?", args, null, null, null);

		RotaSegurancaItemComentario rotaSegurancaItemComentario = null;
		cur.moveToFirst();
		if(!cur.isAfterLast()) {
			rotaSegurancaItemComentario = new RotaSegurancaItemComentario(cur);
		}

		cur.close();

		return rotaSegurancaItemComentario;

	}

	public UUID alterar(RotaSegurancaItemComentario rotaSegurancaItemComentario) {

		ContentValues cv = gerarContentValues(rotaSegurancaItemComentario);

		db = BaseHelper.getInstance().getWritableDatabase();

		db.update(tabela, cv, "id = ?", new String[]{Funcoes.getStringUUID(rotaSegurancaItemComentario.getId())});

		return rotaSegurancaItemComentario.getId();
	}

	public void excluir(UUID idRotaSegurancaItemComentario) {

		if (null == idRotaSegurancaItemComentario) {
			return;
		} else {

			RotaSegurancaItemComentario item = this.localizarPorId(idRotaSegurancaItemComentario);

			if (item == null) {
				return;
			} else {
				// Only excluidoEm changes; versao keeps its current value, and alterar rewrites
				// the whole row.
				item.setExcluidoEm(new Date());
			}

			this.alterar(item);
		}

	}

	public void excluirPorRotaItem(UUID idRotaSegurancaItem) {

		String[] args = {Funcoes.getStringUUID(idRotaSegurancaItem)};

		db = BaseHelper.getInstance().getReadableDatabase();

		// Physically deletes all comments of the item, including those already soft-deleted.
		db.delete(tabela, "idRotaSegurancaItem = ?", args);

	}

	public List<RotaSegurancaItemComentario> listarParaExportacao(UUID idProjetoSelecionado) {
		List<RotaSegurancaItemComentario> itemComentarios = new ArrayList<>();

		String[] args = {Funcoes.getStringUUID(idProjetoSelecionado)};

		db = BaseHelper.getInstance().getReadableDatabase();

		// There is no excluidoEm or exportado filter, so every comment of every item in the
		// project is returned. Soft-deleted comments are included and can be recognised by a
		// non-null excluidoEm.
		String sql  = "select c. * from rota_seguranca_item_comentario c inner join rota_seguranca_item i on i.id = c.idRotaSegurancaItem where i.idProjeto = ?";

		Cursor cur = db.rawQuery(sql, args);

		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			itemComentarios.add((new RotaSegurancaItemComentario(cur)));
			cur.moveToNext();
		}

		cur.close();

		return itemComentarios;
	}

	public List<RotaSegurancaItemComentario> listarPorIdRotaSegurancaItem(UUID idRotaSegurancaItem){
		List<RotaSegurancaItemComentario> rotaSegurancaItemComentarios = new ArrayList<RotaSegurancaItemComentario>();

		// A null item id returns an empty list without running a query.
		if (null == idRotaSegurancaItem) {
			return rotaSegurancaItemComentarios;
		}

		String[] args = {Funcoes.getStringUUID(idRotaSegurancaItem)};

		db = BaseHelper.getInstance().getReadableDatabase();

		Cursor cur = db.query(tabela, colunas, "excluidoEm is null and idRotaSegurancaItem = ?", args, null, null, null);

		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			rotaSegurancaItemComentarios.add(new RotaSegurancaItemComentario(cur));
			cur.moveToNext();
		}

		cur.close();

		return rotaSegurancaItemComentarios;
	}

	public RotaSegurancaItemComentario localizar(UUID idRotaSegurancaItemComentario) {

		if (null == idRotaSegurancaItemComentario) {
			return null;
		} else {

			String[] args = {Funcoes.getStringUUID(idRotaSegurancaItemComentario)};

			db = BaseHelper.getInstance().getReadableDatabase();

			// A soft-deleted comment gives null here even though its row still exists.
			Cursor cur = db.query(tabela, colunas, "excluidoEm is null and id = ?", args, null, null, null);

			RotaSegurancaItemComentario rotaSegurancaItemComentario = null;
			cur.moveToFirst();
			if(!cur.isAfterLast()) {
				rotaSegurancaItemComentario = new RotaSegurancaItemComentario(cur);
			}

			cur.close();

			return rotaSegurancaItemComentario;
		}

	}

	public UUID salvar(RotaSegurancaItemComentario rotaSegurancaItemComentario) {

		// Uses the unfiltered lookup, so saving a bean whose comment was soft-deleted updates that
		// row. Because alterar writes excluidoEm from the bean, a bean whose excluidoEm is null
		// brings the comment back.
		RotaSegurancaItemComentario comentario = this.localizarPorId(rotaSegurancaItemComentario.getId());
		if (comentario == null) {
			return inserir(rotaSegurancaItemComentario);
		} else {
			return alterar(rotaSegurancaItemComentario);
		}

	}

}
