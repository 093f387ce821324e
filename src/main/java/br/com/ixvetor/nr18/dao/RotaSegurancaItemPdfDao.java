/*
 * Persists PDF attachments of safety-route items in rota_seguranca_item_pdf, keeping only the id,
 * the owning item and the file path. salvar inserts a PDF whose id is not stored and leaves an
 * existing one untouched, since no method here updates rows. Deletion is physical, either by id or
 * for all items of one route. listarParaExportacao loads file contents for PDFs whose parent item
 * has not been exported.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemPdf;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RotaSegurancaItemPdfDao {
	
	private SQLiteDatabase db;
	private static String tabela = "rota_seguranca_item_pdf";
	private String[] colunas = {"id", "idRotaSegurancaItem", "caminho" };
	
	/**
	 * Assigns a generated id when none is set, which is the id that inserir and salvar then
	 * return.
	 */
	private ContentValues gerarContentValues(RotaSegurancaItemPdf item){
		
		ContentValues values = new ContentValues();
		
		if (item.getId() == null) {
			item.setId(UuidGenerator.getInstance().generate());
		}
		
		values.put("id", Funcoes.getStringUUID(item.getId()));
		values.put("idRotaSegurancaItem", Funcoes.getStringUUID(item.getIdRotaSegurancaItem()));
		values.put("caminho", item.getCaminho());
		
		return values;
		
	}

	private UUID inserir(RotaSegurancaItemPdf item){
		
		ContentValues values = this.gerarContentValues(item);
		db = BaseHelper.getInstance().getWritableDatabase();
		db.insert(tabela, null, values);
		
		return item.getId();
		
	}
	
	private RotaSegurancaItemPdf localizarPorId(UUID id) {
		
		if(id == null){
			return null;
		}
		
		RotaSegurancaItemPdf retorno = null;
		
		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(id);
		
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.query(tabela, colunas, "id = ?", whereArgs, null, null, null);
		
		c.moveToFirst();
		
		if(!c.isAfterLast()){
			retorno = new RotaSegurancaItemPdf(c);
		}
		
		c.close();
		
		return retorno;

	}
	
	/**
	 * Removes the row outright; a null id does nothing.
	 */
	public void excluir(UUID id){
		
		if(id == null){
			return;
		}
				
		db = BaseHelper.getInstance().getWritableDatabase();		
		String[] whereArgs = { Funcoes.getStringUUID(id) };
		db.delete(tabela, "id = ?", whereArgs);		
		
	}
	
	/**
	 * Deletes the PDFs of every item belonging to the route through a subquery on
	 * rota_seguranca_item.
	 */
	public void excluirPorIdRota(UUID idRotaSeguranca){
		
		String[] args = new String[1];
		args[0] = Funcoes.getStringUUID(idRotaSeguranca);
		
		db = BaseHelper.getInstance().getReadableDatabase();
		db.delete(tabela, "idRotaSegurancaItem in (select id from rota_seguranca_item where idRotaSeguranca = ?)", args);
		
	}

	/**
	 * PDFs follow their parent item's exportado flag, since they have none of their own. Any PDF
	 * whose file cannot be loaded, so that carregarArquivo gives null, is left out of the result.
	 */
	public List<RotaSegurancaItemPdf> listarParaExportacao() {
		
		List<RotaSegurancaItemPdf> retorno = new ArrayList<RotaSegurancaItemPdf>();
				
		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(Moblean.getIdProjetoSelecionado());
		
		db = BaseHelper.getInstance().getReadableDatabase();
		String query = "select pdf.* from rota_seguranca_item_pdf pdf "
				+ "inner join rota_seguranca_item i on i.id = pdf.idRotaSegurancaItem "
				+ "where i.exportado != 1 and i.idProjeto = ?";
		Cursor c = db.rawQuery(query, whereArgs);
		c.moveToFirst();
		
		while(!c.isAfterLast()){			
			RotaSegurancaItemPdf pdf = new RotaSegurancaItemPdf(c);
			pdf.setArquivo(Funcoes.carregarArquivo(pdf.getCaminho()));
			
			if(pdf.getArquivo() != null){
				retorno.add(pdf);
			}			
			
			c.moveToNext();
		}
		
		c.close();
		
		return retorno;
		
	}
	
	public List<RotaSegurancaItemPdf> listarPorIdRotaSegurancaItem(UUID idRotaSegurancaItem){
		
		List<RotaSegurancaItemPdf> retorno = new ArrayList<RotaSegurancaItemPdf>();
		
		String[] whereArgs = new String[1];
		whereArgs[0] = Funcoes.getStringUUID(idRotaSegurancaItem);

		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor c = db.query(tabela, colunas, "idRotaSegurancaItem = ?", whereArgs, null, null, null);
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			RotaSegurancaItemPdf pdf = new RotaSegurancaItemPdf(c);
			retorno.add(pdf);
			c.moveToNext();
		}
		
		c.close();
		
		return retorno;
		
	}

	/**
	 * A known id returns at once without writing anything, so a changed caminho on an existing PDF
	 * is not saved.
	 */
	public UUID salvar(RotaSegurancaItemPdf item) {
		
		RotaSegurancaItemPdf pdfExistente = item.getId() != null ? this.localizarPorId(item.getId()) : null;
		UUID retorno = null;
		
		if(pdfExistente != null){
			retorno = item.getId();
		}
		else{
			retorno = this.inserir(item);
		}
		
		return retorno;	
		
	}

}
