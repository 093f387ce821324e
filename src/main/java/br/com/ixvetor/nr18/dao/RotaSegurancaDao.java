/*
 * Persists safety routes in rota_seguranca and builds the lists used for display and export.
 * salvar chooses between inserir and alterar by checking whether the id is already stored, and
 * both write the full column set from gerarContentValues. excluir is a soft delete: it clears the
 * active and exported flags and stamps a new version, then goes through salvar.
 * listarParaExportacao attaches to each route the executor and encarregado signature images kept
 * by their own DAOs.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.RotaSeguranca;
import br.com.ixvetor.nr18.bean.RotaSegurancaAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.RotaSegurancaAssinaturaExecutor;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RotaSegurancaDao {
	
	private static String tabela = "rota_seguranca";
	
	private String[] colunas = {"id", "dataInicio", "idProjeto", "idUsuarioResponsavel", "idEncarregado", "observacao", "caminhoAssinaturaEncarregado", "caminhoAssinaturaExecutor", "exportado", "ativo", "versao"};
	
	private SQLiteDatabase db;

	private UUID inserir(RotaSeguranca rotaSeguranca) {
	
		ContentValues cv = gerarContentValues(rotaSeguranca);
		
		db = BaseHelper.getInstance().getWritableDatabase();
		
		db.insert(tabela, null, cv);
		
		return rotaSeguranca.getId();
	}
	
	private ContentValues gerarContentValues(RotaSeguranca rotaSeguranca) {
		
		ContentValues cv = new ContentValues();
	
		// A missing id is filled with a generated UUID on the bean itself, which is how inserir
		// can return the new key.
		if (rotaSeguranca.getId() == null) {
			rotaSeguranca.setId(UuidGenerator.getInstance().generate());
		}
		
		cv.put("id", Funcoes.getStringUUID(rotaSeguranca.getId()));
		// dataInicio is required, because calling getTime() on a null date throws
		// NullPointerException. The date is stored as epoch milliseconds.
		cv.put("dataInicio", rotaSeguranca.getDataInicio().getTime());
		// Every insert and every update writes NULL to dataEncerramento, so saving an existing
		// route through alterar also clears any closing date stored for it.
		cv.putNull("dataEncerramento");
		cv.put("idProjeto", Funcoes.getStringUUID(rotaSeguranca.getIdProjeto()));
		cv.put("idUsuarioResponsavel", Funcoes.getStringUUID(rotaSeguranca.getIdUsuarioResponsavel()));
		cv.put("idEncarregado", Funcoes.getStringUUID(rotaSeguranca.getIdEncarregado()));
		cv.put("observacao", rotaSeguranca.getObservacao());
		cv.put("caminhoAssinaturaEncarregado", rotaSeguranca.getCaminhoAssinaturaEncarregado());
		cv.put("caminhoAssinaturaExecutor", rotaSeguranca.getCaminhoAssinaturaExecutor());
		cv.put("exportado", rotaSeguranca.isExportado());
		cv.put("ativo", rotaSeguranca.isAtivo());
		cv.put("versao", rotaSeguranca.getVersao());

		
		return cv;	
		
	}
	
	public UUID alterar(RotaSeguranca rotaSeguranca) {
		
		ContentValues cv = gerarContentValues(rotaSeguranca);
		
		db = BaseHelper.getInstance().getWritableDatabase();
		
		db.update("rota_seguranca", cv, "id = ?", new String[]{Funcoes.getStringUUID(rotaSeguranca.getId())});
		
		return rotaSeguranca.getId();
		
	}

	public void excluir(RotaSeguranca rotaSeguranca) {
		if (null != rotaSeguranca && null != rotaSeguranca.getId()) {
			// The version is set to the current time in milliseconds and exportado to false, so
			// the next listarParaExportacao returns the inactive row. ativo=false hides it from
			// listarPorIdProjeto.
			rotaSeguranca.setVersao(System.currentTimeMillis());
			rotaSeguranca.setExportado(false);
			rotaSeguranca.setAtivo(false);
			this.salvar(rotaSeguranca);
		}

	}
	
	public List<RotaSeguranca> listarParaExportacao(){
		List<RotaSeguranca> rotas = new ArrayList<RotaSeguranca>();
		
		String[] args = {Funcoes.getStringUUID(Moblean.getIdProjetoSelecionado())};
		
		db = BaseHelper.getInstance().getReadableDatabase();

		// There is no ativo filter, so routes marked inactive by excluir are exported too.
		// exportado != 1 also skips rows whose flag is NULL, since a comparison with NULL is never
		// true in SQL.
		Cursor cur = db.rawQuery("select r.* from rota_seguranca r where r.exportado != 1 and r.idProjeto = ?" +
				"group by r.id", args);

		cur.moveToFirst();
        while (!cur.isAfterLast()) {
        	RotaSeguranca rotaSeguranca = new RotaSeguranca(cur);
        	
        	// Each route costs two extra queries, one per signature table. The image setter is
        	// called only when a signature row exists for the route.
        	RotaSegurancaAssinaturaExecutor assinaturaExecutor = new RotaSegurancaAssinaturaExecutorDao().localizarPorIdRota(rotaSeguranca.getId());
        	if (assinaturaExecutor != null) {
        		rotaSeguranca.setArquivoAssinaturaExecutor(assinaturaExecutor.getImagem());
        	}
        	
        	RotaSegurancaAssinaturaEncarregado assinaturaEncarregado = new RotaSegurancaAssinaturaEncarregadoDao().localizarPorIdRota(rotaSeguranca.getId());
        	if (assinaturaEncarregado != null) {
        		rotaSeguranca.setArquivoAssinaturaEncarregado(assinaturaEncarregado.getImagem());
        	}
        	
        	rotas.add(rotaSeguranca);
            cur.moveToNext();
        }
        
        cur.close();
		
		return rotas;
	}
	
	public List<RotaSeguranca> listarPorIdProjeto(UUID uuid, String orderBy, String filtro){
		if (null == uuid) {
			// A null project id yields null rather than an empty list, so callers must check for
			// it.
			return null;
		}
		
		List<RotaSeguranca> rotas = new ArrayList<RotaSeguranca>();
		
		// The filter is wrapped as %%filtro%%, which LIKE treats the same as %filtro%. For
		// example, filtro "norte" matches any observacao containing "norte", and an empty filtro
		// matches every non-null observacao. A null filtro becomes the literal text "null". Rows
		// with a NULL observacao never match.
		String[] args = {Funcoes.getStringUUID(uuid), "%" + "%" + filtro + "%" + "%"};
		
		db = BaseHelper.getInstance().getReadableDatabase();
		
		// orderBy is passed in as the raw ORDER BY clause; null leaves the order unspecified.
		Cursor cur = db.query(tabela, colunas, "idProjeto = ? and ativo = 1 and observacao like ?", args, null, null, orderBy);
		
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
        	rotas.add(new RotaSeguranca(cur));
            cur.moveToNext();
        }
        
        cur.close();
		
		return rotas;
	}
	
	public RotaSeguranca localizarPorId(UUID uuid) {

		if (uuid == null) return null;
		
		String[] args = {Funcoes.getStringUUID(uuid)};
		
		db = BaseHelper.getInstance().getReadableDatabase();
		
		Cursor cur = db.query(tabela, colunas, "id = ?", args, null, null, null);
		
		RotaSeguranca rotaSeguranca = null;
		cur.moveToFirst();
		if(!cur.isAfterLast()) {
			rotaSeguranca = new RotaSeguranca(cur);
		}
		
		cur.close();
		
		return rotaSeguranca;
		
	}
	
	public UUID salvar(RotaSeguranca rotaSeguranca) {
		
		// An id that is set but not yet in the table still leads to inserir, which keeps that id.
		// So a bean with a preassigned UUID is inserted instead of being sent to an update that
		// would match no row.
		if (rotaSeguranca.getId() == null || localizarPorId(rotaSeguranca.getId()) == null ){
			return inserir(rotaSeguranca);
		}
		else {
			return alterar(rotaSeguranca);
		}
		
	}
	
}
