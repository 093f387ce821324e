/*
 * Stores one executor signature image per safety route, keyed by the route id. salvar looks up an
 * existing row by idRota and either overwrites that row's image or inserts a new row, and
 * gerarContentValues supplies the column values for both paths. Each method takes the database
 * from the BaseHelper singleton and keeps it in the db field. excluirNaoUtilizados removes rows
 * whose route no longer exists in rota_seguranca.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.ixvetor.nr18.bean.RotaSegurancaAssinaturaExecutor;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import java.util.UUID;

public class RotaSegurancaAssinaturaExecutorDao {
	
	private static String tabela = "rota_seguranca_assinatura_executor";

	private String[] colunas = {"id", "idRota", "imagem"};

	private SQLiteDatabase db;

	/**
	 * Returns the bean's id, which gerarContentValues fills with a generated UUID when it was
	 * null, so the caller receives the new key.
	 */
	private UUID inserir(RotaSegurancaAssinaturaExecutor rotaSegurancaAssinaturaExecutor) {

		ContentValues cv = gerarContentValues(rotaSegurancaAssinaturaExecutor);

		db = BaseHelper.getInstance().getWritableDatabase();

		db.insert(tabela, null, cv);

		return rotaSegurancaAssinaturaExecutor.getId();
	}

	private ContentValues gerarContentValues(RotaSegurancaAssinaturaExecutor rotaSegurancaAssinaturaExecutor) {
		ContentValues cv = new ContentValues();

		// Setting the id here changes the passed bean, which is why inserir and alterar can both
		// return getId() after building the values.
		if (rotaSegurancaAssinaturaExecutor.getId() == null) {
			rotaSegurancaAssinaturaExecutor.setId(UuidGenerator.getInstance().generate());
		}

		cv.put("id", Funcoes.getStringUUID(rotaSegurancaAssinaturaExecutor.getId()));
		cv.put("idRota", Funcoes.getStringUUID(rotaSegurancaAssinaturaExecutor.getIdRota()));
		cv.put("imagem", rotaSegurancaAssinaturaExecutor.getImagem());

		return cv;	
	}

	private UUID alterar(RotaSegurancaAssinaturaExecutor rotaSegurancaAssinaturaExecutor) {
		ContentValues cv = gerarContentValues(rotaSegurancaAssinaturaExecutor);

		db = BaseHelper.getInstance().getWritableDatabase();

		db.update("rota_seguranca_assinatura_executor", cv, "id = ?", new String[]{Funcoes.getStringUUID(rotaSegurancaAssinaturaExecutor.getId())});

		return rotaSegurancaAssinaturaExecutor.getId();
	}
	
	public void excluirNaoUtilizados() {
		db = BaseHelper.getInstance().getWritableDatabase();
		// The subquery checks against every id in rota_seguranca. Routes marked inactive by
		// RotaSegurancaDao.excluir keep their signatures, because that method leaves the route row
		// in place.
		db.delete(tabela, "idRota not in (select id from rota_seguranca)", null);
	}

	public RotaSegurancaAssinaturaExecutor localizarPorId(UUID uuid) {
		if (uuid == null) return null;
		
		String[] args = {Funcoes.getStringUUID(uuid)};

		db = BaseHelper.getInstance().getReadableDatabase();

		Cursor cur = db.query(tabela, colunas, "id = ?", args, null, null, null);

		RotaSegurancaAssinaturaExecutor assinaturaExecutor = null;
		cur.moveToFirst();
		if(!cur.isAfterLast()) {
			assinaturaExecutor = new RotaSegurancaAssinaturaExecutor(cur);
		}

		cur.close();

		return assinaturaExecutor;

	}
	
	public RotaSegurancaAssinaturaExecutor localizarPorIdRota(UUID uuidRota) {

		String[] args = {Funcoes.getStringUUID(uuidRota)};

		db = BaseHelper.getInstance().getReadableDatabase();

		// Only the first matching row is read, so if several signatures share a route, the others
		// are ignored.
		Cursor cur = db.query(tabela, colunas, "idRota = ?", args, null, null, null);

		RotaSegurancaAssinaturaExecutor assinaturaExecutor = null;
		cur.moveToFirst();
		if(!cur.isAfterLast()) {
			assinaturaExecutor = new RotaSegurancaAssinaturaExecutor(cur);
		}

		cur.close();

		return assinaturaExecutor;

	}
	
	public UUID salvar(RotaSegurancaAssinaturaExecutor assinaturaExecutor) {
		// Matching is by route, not by id. If the route already has a signature, that row keeps
		// its own id and only its image is replaced, and the returned UUID is that existing id
		// rather than the argument's.
		RotaSegurancaAssinaturaExecutor assinaturaExistente = localizarPorIdRota(assinaturaExecutor.getIdRota());
		if (assinaturaExistente != null) {
			assinaturaExistente.setImagem(assinaturaExecutor.getImagem());
			return alterar(assinaturaExistente);
		} else {
			return inserir(assinaturaExecutor);
		}
	}

}
