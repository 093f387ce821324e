/*
 * Reads and writes safety-route items in the local SQLite table rota_seguranca_item. When loading,
 * it attaches related checklist links, actions, images, PDFs, comments or sector, depending on the
 * method. Writes go through salvar, which uses localizarPorId to choose between inserting and
 * updating. Both write paths build their row with gerarContentValues, which assigns a new UUID to
 * an item that has none. Deletion through excluir is soft: the row stays with excluidoEm set and
 * exportado cleared, so the filtered listings hide it while listarParaExportacao, which ignores
 * excluidoEm, offers it again. Each method fetches its own connection from BaseHelper into the db
 * field.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemChecklist;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RotaSegurancaItemDao {

	/**
	 * Overwritten by every method with a fresh handle from BaseHelper, so it carries nothing from
	 * one call to the next.
	 */
	private SQLiteDatabase db;
	private static String tabela = "rota_seguranca_item";
	/**
	 * Column projection for the db.query calls whose cursors build RotaSegurancaItem; the rawQuery
	 * methods select i.* and do not use it.
	 */
	private String[] colunas = { "id", "idUsuario", "idProjeto", "descricao",
			"local", "dataHoraApontamento", "idSetor", "tipo",
			"severidadeImpacto", "severidadeProbabilidade",
			"severidadeControle", "excluidoEm", "versao", "ocorrencia",
			"titulo", "idItemHistorico", "exportado", "aberto"};

	/**
	 * Updates the row whose id matches the item's id; if no row matches, nothing is written, yet
	 * the id is still returned.
	 */
	private UUID alterar(RotaSegurancaItem item) {

		ContentValues values = this.gerarContentValues(item);
		db = BaseHelper.getInstance().getWritableDatabase();
		String[] whereArgs = { Funcoes.getStringUUID(item.getId()) };
		db.update(tabela, values, "id = ?", whereArgs);
		return item.getId();

	}

	/**
	 * Maps each persisted field to its column, turning UUIDs into strings with
	 * Funcoes.getStringUUID and dates into epoch milliseconds. It mutates the item by assigning a
	 * generated id when none is set, which is how inserir can return a fresh id.
	 * dataHoraApontamento is dereferenced without a null check, so it must be set before saving.
	 */
	private ContentValues gerarContentValues(RotaSegurancaItem item) {

		ContentValues values = new ContentValues();

		if (item.getId() == null) {
			item.setId(UuidGenerator.getInstance().generate());
		}

		values.put("id", Funcoes.getStringUUID(item.getId()));
		values.put("idUsuario", Funcoes.getStringUUID(item.getIdUsuario()));
		values.put("idSetor", Funcoes.getStringUUID(item.getIdSetor()));
		values.put("idProjeto", Funcoes.getStringUUID(item.getIdProjeto()));
		values.put("titulo", item.getTitulo());
		values.put("descricao", item.getDescricao());
		values.put("local", item.getLocal());
		values.put("dataHoraApontamento", item.getDataHoraApontamento()
				.getTime());
		values.put("tipo", item.getTipo());
		values.put("severidadeImpacto", item.getSeveridadeImpacto());
		values.put("severidadeProbabilidade", item.getSeveridadeProbabilidade());
		values.put("severidadeControle", item.getSeveridadeControle());

		// The explicit putNull makes an update clear an earlier deletion timestamp instead of
		// keeping the old value.
		if (item.getExcluidoEm() != null) {
			values.put("excluidoEm", item.getExcluidoEm().getTime());
		} else {
			values.putNull("excluidoEm");
		}

		values.put("versao", item.getVersao());
		values.put("ocorrencia", item.getOcorrencia());

		if (item.getIdItemHistorico() != null) {
			values.put("idItemHistorico",
					Funcoes.getStringUUID(item.getIdItemHistorico()));
		} else {
			values.putNull("idItemHistorico");
		}
		values.put("exportado", item.isExportado());
		values.put("aberto", item.getAberto());

		return values;
	}

	private UUID inserir(RotaSegurancaItem item) {

		ContentValues values = this.gerarContentValues(item);
		db = BaseHelper.getInstance().getWritableDatabase();
		db.insert(tabela, null, values);
		return item.getId();

	}

	/**
	 * Reloads the stored row rather than using the caller's copy, then marks it deleted with a new
	 * version and the current time; an unknown id is ignored.
	 */
	public void excluir(RotaSegurancaItem item) {

		RotaSegurancaItem rotaSegurancaItem = this.localizarPorId(item
				.getId());
		if (rotaSegurancaItem == null) {
			return;
		}

		rotaSegurancaItem.setVersao(System.currentTimeMillis());
		rotaSegurancaItem.setExcluidoEm(new Date());
		// Clearing exportado makes the deletion show up in listarParaExportacao so it can be sent
		// on.
		rotaSegurancaItem.setExportado(false);
		this.alterar(rotaSegurancaItem);

	}
	
	/**
	 * Physical delete of every item row linked to the given route, unlike the soft delete in
	 * excluir.
	 */
	public void excluirPorIdRota(UUID idRota){
		
		String[] args = new String[1];
		args[0] = Funcoes.getStringUUID(idRota);
		db = BaseHelper.getInstance().getWritableDatabase();
		db.delete(tabela, "idRotaSeguranca = ?", args);
		
	}

	/**
	 * Loads every row, soft-deleted ones included, and for each row runs one checklist query and
	 * one action lookup, so cost grows with the row count.
	 */
	public List<RotaSegurancaItem> listar() {

		List<RotaSegurancaItem> retorno = new ArrayList<RotaSegurancaItem>();

		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.query(tabela, colunas, null, null, null, null, null);
		c.moveToFirst();

		while (!c.isAfterLast()) {
			RotaSegurancaItem item = new RotaSegurancaItem(c);
			item.setRotaItemChecklists(new RotaSegurancaItemChecklistDao()
					.listarPorIdItem(item.getId()));
			List<UUID> idsChecklist = new ArrayList<UUID>();

			for (RotaSegurancaItemChecklist rotaItemChecklist : item
					.getRotaItemChecklists()) {
				idsChecklist.add(rotaItemChecklist.getIdChecklist());
			}

			// Actions are matched by the item's sector, its checklist ids and its own id together.
			item.setAcoes(new AcaoService().listarPorReferenciasEOrigem(
					item.getIdSetor(), idsChecklist, item.getId()));
			retorno.add(item);
			c.moveToNext();
		}

		c.close();

		return retorno;
	}

	/**
	 * Export candidates for the project selected in Moblean are all rows whose exportado is not 1,
	 * including soft-deleted ones. Comments are attached here, but actions are not.
	 */
	public List<RotaSegurancaItem> listarParaExportacao() {

		List<RotaSegurancaItem> retorno = new ArrayList<RotaSegurancaItem>();

		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(Moblean
				.getIdProjetoSelecionado());

		db = BaseHelper.getInstance().getReadableDatabase();
		String query = "select i.* from rota_seguranca_item i where i.exportado != 1 and i.idProjeto = ?";
		Cursor c = db.rawQuery(query, whereArgs);

		c.moveToFirst();

		while (!c.isAfterLast()) {
			RotaSegurancaItem rotaSegurancaItem = new RotaSegurancaItem(c);
			rotaSegurancaItem
					.setRotaItemChecklists(new RotaSegurancaItemChecklistDao()
							.listarPorIdItem(rotaSegurancaItem.getId()));
			rotaSegurancaItem
					.setRotaItemComentarios(new RotaSegurancaItemComentarioDao()
							.listarPorIdRotaSegurancaItem(rotaSegurancaItem
									.getId()));
			retorno.add(rotaSegurancaItem);
			c.moveToNext();
		}

		c.close();

		return retorno;
	}

	/**
	 * Same enrichment as listar, but limited to undeleted rows of one project, with the newest
	 * dataHoraApontamento first.
	 */
	public List<RotaSegurancaItem> listarPorIdProjeto(UUID idProjeto) {

		List<RotaSegurancaItem> retorno = new ArrayList<RotaSegurancaItem>();

		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(idProjeto);

		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.query(tabela, colunas,
				"excluidoEm is null and idProjeto = ?", whereArgs, null, null,
				"dataHoraApontamento desc");
		c.moveToFirst();

		while (!c.isAfterLast()) {
			RotaSegurancaItem item = new RotaSegurancaItem(c);
			item.setRotaItemChecklists(new RotaSegurancaItemChecklistDao()
					.listarPorIdItem(item.getId()));
			List<UUID> idsChecklist = new ArrayList<UUID>();

			for (RotaSegurancaItemChecklist rotaItemChecklist : item
					.getRotaItemChecklists()) {
				idsChecklist.add(rotaItemChecklist.getIdChecklist());
			}

			item.setAcoes(new AcaoService().listarPorReferenciasEOrigem(
					item.getIdSetor(), idsChecklist, item.getId()));
			retorno.add(item);
			c.moveToNext();
		}

		c.close();

		return retorno;
	}

	/**
	 * The search text is wrapped in % and matched against descricao, local and tipo; for
	 * textoPesquisa "poco", each of the three args becomes "%poco%". Only undeleted rows of the
	 * route are returned, newest first.
	 */
	public List<RotaSegurancaItem> listarPorIdRota(UUID idRotaSeguranca,
			String textoPesquisa) {

		List<RotaSegurancaItem> retorno = new ArrayList<RotaSegurancaItem>();

		String[] whereArgs = new String[4];
		whereArgs[0] = Funcoes.getStringUUID(idRotaSeguranca);
		whereArgs[1] = "%" + textoPesquisa + "%";
		whereArgs[2] = "%" + textoPesquisa + "%";
		whereArgs[3] = "%" + textoPesquisa + "%";

		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db
				.query(tabela,
						colunas,
						"excluidoEm is null and idRotaSeguranca = ? and (descricao like ? or local like ? or tipo like ?)",
						whereArgs, null, null, "dataHoraApontamento desc");

		c.moveToFirst();

		while (!c.isAfterLast()) {
			RotaSegurancaItem item = new RotaSegurancaItem(c);
			item.setRotaItemChecklists(new RotaSegurancaItemChecklistDao()
					.listarPorIdItem(item.getId()));
			List<UUID> idsChecklist = new ArrayList<UUID>();

			for (RotaSegurancaItemChecklist rotaItemChecklist : item
					.getRotaItemChecklists()) {
				idsChecklist.add(rotaItemChecklist.getIdChecklist());
			}

			item.setAcoes(new AcaoService().listarPorReferenciasEOrigem(
					item.getIdSetor(), idsChecklist, item.getId()));
			retorno.add(item);
			c.moveToNext();
		}

		c.close();

		return retorno;
	}
	
	/**
	 * Returns each non-empty title once, in alphabetical order, by grouping and ordering on
	 * titulo; the local colunas hides the field of the same name.
	 */
	public List<String> listarTitulos(){
		
		List<String> retorno = new ArrayList<String>();
		
		String[] colunas = new String[1];
		colunas[0] = "titulo";
		
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.query(tabela, colunas, "titulo is not null and titulo <> ''", null, "titulo", null, "titulo");
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			retorno.add(c.getString(c.getColumnIndex("titulo")));
			c.moveToNext();
		}
		
		c.close();
		
		return retorno;
		
	}

	/**
	 * Finds the id of the latest earlier exported item of the selected project with the same local
	 * and titulo, excluding the item itself. Example: an item dated at millis 5000 with local "A"
	 * and titulo "T" gets the exported match with the highest dataHoraApontamento below 5000, or
	 * null when there is none.
	 */
	public UUID localizarIdUltimoHistorico(RotaSegurancaItem item) {

		if (item == null) {
			return null;
		}

		UUID retorno = null;

		String[] whereArgs = new String[5];
		whereArgs[0] = Funcoes.getStringUUID(Moblean
				.getIdProjetoSelecionado());
		whereArgs[1] = Funcoes.getStringUUID(item.getId());
		whereArgs[2] = String.valueOf(item.getDataHoraApontamento().getTime());
		whereArgs[3] = item.getLocal();
		whereArgs[4] = item.getTitulo();

		String query = "select ri.id from rota_seguranca_item ri "
				+ " where "
				+ " ri.idProjeto = ? "
				+ " and ri.id != ? "
				+ " and ri.dataHoraApontamento < ? "
				+ " and ri.local = ? "
				+ " and ri.titulo = ? "
				+ " and ri.exportado = 1 "
				+ " order by ri.dataHoraApontamento desc "
				+ " limit 1";
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.rawQuery(query, whereArgs);
		c.moveToFirst();

		if (!c.isAfterLast()) {
			retorno = Funcoes.getValorUUID(c.getString(c
					.getColumnIndex("id")));
		}
		
		c.close();
		
		return retorno;

	}

	/**
	 * Returns null for a null or unknown id. A found item also gets its sector, its active images,
	 * its PDFs and its checklist links, but not its actions.
	 */
	public RotaSegurancaItem localizarPorId(UUID id) {

		if (id == null) {
			return null;
		}

		RotaSegurancaItem retorno = null;

		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(id);

		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.query(tabela, colunas, "id = ?", whereArgs, null, null,
				null);

		c.moveToFirst();

		if (!c.isAfterLast()) {
			retorno = new RotaSegurancaItem(c);
			retorno.setSetor(new SetorService().localizar(retorno.getIdSetor()));
			retorno.setRotaItemImagens(new RotaSegurancaItemImagemDao()
					.listarPorIdRotaSegurancaItem(retorno.getId()));
			retorno.setRotaItemPdfs(new RotaSegurancaItemPdfDao()
					.listarPorIdRotaSegurancaItem(retorno.getId()));
			retorno.setRotaItemChecklists(new RotaSegurancaItemChecklistDao()
					.listarPorIdItem(retorno.getId()));
		}

		c.close();

		return retorno;

	}

	/**
	 * The existence check picks alterar or inserir. An item with no id always inserts, and an item
	 * whose id is not stored is inserted under that id. localizarPorId also loads related records
	 * just for this check.
	 */
	public UUID salvar(RotaSegurancaItem item) {

		RotaSegurancaItem rotaItem = item.getId() != null ? this
				.localizarPorId(item.getId()) : null;
		UUID retorno = null;

		if (rotaItem != null) {
			retorno = this.alterar(item);
		} else {
			retorno = this.inserir(item);
		}

		return retorno;

	}
}
