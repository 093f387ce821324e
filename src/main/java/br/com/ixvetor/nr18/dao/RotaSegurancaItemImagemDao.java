/*
 * Stores the images attached to safety-route items in rota_seguranca_item_imagem, with soft
 * deletion through the ativo flag. gerarContentValues builds every write, assigning an id when
 * missing and stamping versao with the current time. salvar inserts unknown images but rewrites a
 * known one only when its stored copy is already exported. excluir deactivates and un-exports the
 * row directly through alterar. A separate pass fills in missing creation dates from image file
 * names.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemImagem;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RotaSegurancaItemImagemDao {
	
	private SQLiteDatabase db;
	private static String tabela = "rota_seguranca_item_imagem";
	private String[] colunas = { "id", "idRotaSegurancaItem", "caminho", "dataCriacao", "ativo", "exportado", "versao" };

	private ContentValues gerarContentValues(RotaSegurancaItemImagem item){
		
		ContentValues values = new ContentValues();
		
		if (item.getId() == null) {
			item.setId(UuidGenerator.getInstance().generate());
		}
		
		values.put("id", Funcoes.getStringUUID(item.getId()));
		values.put("idRotaSegurancaItem", Funcoes.getStringUUID(item.getIdRotaSegurancaItem()));
		values.put("caminho", item.getCaminho());
		
		if(item.getDataCriacao() == null){
			values.putNull("dataCriacao");
		}	
		else{
			values.put("dataCriacao", item.getDataCriacao().getTime());
		}
		
		// A null ativo is saved as active, so new images appear in listarPorIdRotaSegurancaItem.
		values.put("ativo", item.getAtivo() != null ? item.getAtivo() : true);
		values.put("exportado", item.isExportado());
		// Every insert or update, a deactivation included, gets a new version timestamp.
		values.put("versao", System.currentTimeMillis());
		
		return values;
		
	}

	private RotaSegurancaItemImagem localizarPorId(UUID id) {
		
		if(id == null){
			return null;
		}
		
		RotaSegurancaItemImagem retorno = null;
		
		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(id);
		
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.query(tabela, colunas, "id = ?", whereArgs, null, null, null);
		
		c.moveToFirst();
		
		if(!c.isAfterLast()){
			retorno = new RotaSegurancaItemImagem(c);
		}
		
		c.close();
		
		return retorno;

	}
	
	public UUID alterar(RotaSegurancaItemImagem item) {
		
		ContentValues values = this.gerarContentValues(item);
		db = BaseHelper.getInstance().getWritableDatabase();
		
		String[] whereArgs = {Funcoes.getStringUUID(item.getId())};		
		db.update(tabela, values, "id = ?", whereArgs);
		
		return item.getId();
		
	}

	/**
	 * Soft delete: the row stays but becomes inactive, and clearing exportado places it in
	 * listarParaExportacao.
	 */
	public void excluir(UUID id) {
		
		if(id == null){
			return;
		}
		
		RotaSegurancaItemImagem itemImagem = this.localizarPorId(id);
		
		if(itemImagem == null){
			return;
		}
		
		itemImagem.setAtivo(false);
		itemImagem.setExportado(false);
		this.alterar(itemImagem);
		
	}
	
	public UUID inserir(RotaSegurancaItemImagem item){
		
		ContentValues values = this.gerarContentValues(item);
		db = BaseHelper.getInstance().getWritableDatabase();
		db.insert(tabela, null, values);
		
		return item.getId();
		
	}
	
	/**
	 * Uses the connection passed in rather than BaseHelper's. For each row whose dataCriacao reads
	 * as 0, it asks FuncoesImagem for a date taken from the path's file name and writes that date
	 * back. Rows where that also gives null are left as they are. Any exception is sent to
	 * Crashlytics and ends the pass without being rethrown.
	 */
	public void listarDefinirDataCriacaoImagemInspecaoVisual(SQLiteDatabase db){
		
		try{
			
			UUID id;
			String caminho;
			Date data;
			
			String query = "select id, caminho, dataCriacao from rota_seguranca_item_imagem";
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				id = Funcoes.getValorUUID(c.getString(c.getColumnIndex("id")));
				caminho = c.getString(c.getColumnIndex("caminho"));
				data = new Date(c.getLong(c.getColumnIndex("dataCriacao")));
				
				// A stored 0 counts as no date, so it is replaced the same way a missing one would
				// be.
				if(data.getTime() == 0){
					data = null;
				}
				
				if(data == null){
					
					data = FuncoesImagem.getDataNomeArquivo(caminho);
					
					if(data != null){
						
						ContentValues content = new ContentValues();
						content.put("dataCriacao", data.getTime());
						db.update(tabela, content, "id = ?", new String[]{Funcoes.getStringUUID(id)});
						
					}
					
				}
				
				c.moveToNext();
				
			}
			
			c.close();
			
		}
		catch(Exception e){
			Crashlytics.logException(e);
		}
		
	}

	/**
	 * Returns the images of the selected project that are not yet exported, or whose caminho does
	 * not start with http and so still names a local path. The file content of each one is loaded
	 * into arquivo.
	 */
	public List<RotaSegurancaItemImagem> listarParaExportacao() {
		
		List<RotaSegurancaItemImagem> retorno = new ArrayList<RotaSegurancaItemImagem>();
		
		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(Moblean.getIdProjetoSelecionado());
		
		db = BaseHelper.getInstance().getReadableDatabase();
		String query = "select img.* from rota_seguranca_item_imagem img "
					 + "inner join rota_seguranca_item i on i.id = img.idRotaSegurancaItem "
					 + "where i.idProjeto = ? "
					 + "and (img.exportado != 1 or caminho not like 'http%')";
		Cursor c = db.rawQuery(query, whereArgs);		
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			RotaSegurancaItemImagem imagem = new RotaSegurancaItemImagem(c);
			imagem.setArquivo(Funcoes.carregarArquivo(imagem.getCaminho()));
			retorno.add(imagem);
			c.moveToNext();
		}
		
		c.close();
		
		return retorno;
		
	}
	
	public List<RotaSegurancaItemImagem> listarPorIdRotaSegurancaItem(UUID idRotaSegurancaItem){
		
		List<RotaSegurancaItemImagem> retorno = new ArrayList<RotaSegurancaItemImagem>();
		
		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(idRotaSegurancaItem);

		db = BaseHelper.getInstance().getReadableDatabase();
		// Only active images are returned; those removed through excluir are hidden.
		Cursor c = db.query(tabela, colunas, "ativo = 1 and idRotaSegurancaItem = ?", whereArgs, null, null, null);
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			RotaSegurancaItemImagem imagem = new RotaSegurancaItemImagem(c);
			retorno.add(imagem);
			c.moveToNext();
		}
		
		c.close();
		
		return retorno;
		
	}

	/**
	 * When the stored copy is not yet exported, the incoming changes are not written and only the
	 * id is returned.
	 */
	public UUID salvar(RotaSegurancaItemImagem item) {
		
		RotaSegurancaItemImagem imagem = this.localizarPorId(item.getId());
		UUID retorno = null;
		
		if(imagem == null){
			retorno = this.inserir(item);
		}
		else{
			retorno = imagem.isExportado() ? this.alterar(item) : item.getId();
		}
		
		return retorno;	
		
	}

}
