/*
 * Reads and writes checklist values in the checklist_valor SQLite table. Single-row CRUD and the
 * listings call Android's SQLiteDatabase directly, while counts, the delete by history and the
 * pre-export checks use ORMLite query builders. Each method that touches storage fetches the
 * database or connection source from the BaseHelper singleton in that same call, so the db field
 * carries nothing from one call to the next. aplicarAtualizacoesChecklist fills a history with
 * blank values for template items it lacks, and salvar picks insert or update by looking the id
 * up. The three verificar methods throw an Exception with a user-facing message when a history
 * breaks a sector rule before export.
 */
package br.com.ixvetor.nr18.dao;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistModelo;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.ChecklistValorImagem;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ChecklistValorDao {

	/**
	 * Projection used by every cursor query here. Its order matches the binding order of
	 * sqlInserir in inserirLote: id first, idSetor sixteenth.
	 */
	private String[] colunas;
	private static String tabela = "checklist_valor";
	private SQLiteDatabase db;
	private final SharedPreferences sp;

	/**
	 * Positional insert with no column list, so the table's physical column order must match the
	 * 16 bindings in inserirLote exactly.
	 */
	private final String sqlInserir = "insert into "
			+ "checklist_valor "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	public static final String ORDEM_ALFABETICA_ASC = "descricao ASC";
	public static final String ORDEM_ALFABETICA_DESC = "descricao DESC";
	public static final String ID_NR_ORDEM_ASC = "idNrOrdem ASC";
	/**
	 * In SQLite a comparison yields 0 or 1, and 0 sorts first. So valor 3 gives keys (0,1,1),
	 * valor 2 gives (1,0,1), valor 1 gives (1,1,0) and valor 0 gives (1,1,1). Rows therefore come
	 * out 3, 2, 1, then everything else.
	 */
	public static final String ORDEM_VALOR_DESC ="valor <> 3, valor <> 2, valor <> 1";
	/**
	 * Same trick as ORDEM_VALOR_DESC with the keys reversed, so rows come out valor 1, then 2,
	 * then 3, then any other value last.
	 */
	public static final String ORDEM_VALOR_ASC ="valor <> 1, valor <> 2, valor <> 3";
	public static final String ORDEM_AUTUADOS ="maisAutuado DESC";

	public ChecklistValorDao() {
		colunas = new String[] { "id", "idChecklist", "idChecklistHistorico", "idSetorGrupo", "idObra", "descricao", "detalhe", "valor", "observacao", "idNr", "ordem", "maisAutuado", "ocorrencia", "idNrOrdem", "valorString", "idSetor" };

		this.sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
	}

	/**
	 * Mutates the bean. A missing id is generated here, so callers such as inserir can read the
	 * new id back from the same object.
	 */
	private ContentValues gerarContentValues(ChecklistValor checklistValor) {
		ContentValues valores = new ContentValues();
		if (checklistValor.getId() == null)
			checklistValor.setId(UuidGenerator.getInstance().generate());

		valores.put("id", Funcoes.getStringUUID(checklistValor.getId()));
		valores.put("idChecklist", Funcoes.getStringUUID(checklistValor.getIdChecklist()));
		valores.put("idChecklistHistorico", Funcoes.getStringUUID(checklistValor.getIdChecklistHistorico()));
		valores.put("idSetorGrupo", Funcoes.getStringUUID(checklistValor.getIdSetorGrupo()));
		valores.put("idSetor", Funcoes.getStringUUID(checklistValor.getIdSetor()));
		valores.put("idObra", Funcoes.getStringUUID(checklistValor.getIdObra()));
		valores.put("descricao", checklistValor.getDescricao());
		valores.put("detalhe", checklistValor.getDetalhe());
		valores.put("valor", checklistValor.getValor());
		valores.put("observacao", checklistValor.getObservacao());
		valores.put("idNr", checklistValor.getIdNr());
		valores.put("ordem", checklistValor.getOrdem());
		// ContentValues stores the boolean as is, and SQLite keeps it as 0 or 1, the same encoding
		// inserirLote binds by hand.
		valores.put("maisAutuado", checklistValor.isMaisAutuado());
		valores.put("ocorrencia", checklistValor.getOcorrencia());
		valores.put("idNrOrdem", checklistValor.getIdNrOrdem());
		valores.put("valorString", checklistValor.getValorString());
	
		return valores;
	}

	/**
	 * Updates the row matched by id with all columns rewritten. If the id was null,
	 * gerarContentValues generates one first, the update then matches no row, and that fresh id is
	 * still returned.
	 */
	public UUID alterar(ChecklistValor checklistValor) {
		ContentValues valores = gerarContentValues(checklistValor);
		String where = "id = ?";
		String[] wherePar = new String[] { Funcoes.getStringUUID(checklistValor.getId()) };

		db = BaseHelper.getInstance().getWritableDatabase();

		db.update(tabela, valores, where, wherePar);

		return checklistValor.getId();
	}

	/**
	 * Builds a blank value for one template row of aplicarAtualizacoesChecklist's raw query. The
	 * index arguments say which column of the String[] holds each field. The value gets a new id,
	 * valor 0, valorString "NI", empty detail and observation, and ocorrencia 1.
	 */
	private ChecklistValor mapToChecklistValor(String[] result,
		int indexIdChecklist, int indexIdSetorGrupo, int indexIdObra, int indexIdSetor,
		int indexDescricao, int indexIdNr, int indexOrdem, int indexIdNrOrdem, UUID idHistorico) {

		ChecklistValor checklistValor = new ChecklistValor();
		checklistValor.setId(UuidGenerator.getInstance().generate());
		checklistValor.setIdChecklist(Funcoes.getValorUUID(result[indexIdChecklist]));
		checklistValor.setIdChecklistHistorico(idHistorico);
		checklistValor.setIdSetorGrupo(Funcoes.getValorUUID(result[indexIdSetorGrupo]));
		checklistValor.setIdObra(Funcoes.getValorUUID(result[indexIdObra]));
		checklistValor.setIdSetor(Funcoes.getValorUUID(result[indexIdSetor]));
		checklistValor.setDescricao(result[indexDescricao]);
		checklistValor.setDetalhe("");
		checklistValor.setValor(0);
		checklistValor.setValorString("NI");
		checklistValor.setObservacao("");
		checklistValor.setIdNr(result[indexIdNr]);
		// A null ordem from the query is kept as null. A non-numeric one throws
		// NumberFormatException, which the SQLException catch in the caller does not handle.
		checklistValor.setOrdem(result[indexOrdem] == null ? null : Integer.parseInt(result[indexOrdem]));
		checklistValor.setIdNrOrdem(result[indexIdNrOrdem]);
		checklistValor.setMaisAutuado(false);
		checklistValor.setOcorrencia(1);

		return checklistValor;
	}

	/**
	 * Inserts a blank value for each template item of the obra that this history lacks, and
	 * returns how many inserts were issued. A null idSetor returns 0 before any query runs.
	 */
	public int aplicarAtualizacoesChecklist(UUID idSetor, ChecklistHistorico checklistHistorico, UUID idSetorGrupo) {
		int c = 0;
		if (idSetor == null)
			return 0;

		try {
			// Itens do modelo que ainda não existem no histórico
			String sql = "SELECT m.idChecklist, m.idSetorGrupo, s.idObra, s.id, cl.descricao, cl.idNr, cl.ordem, cl.idNrOrdem FROM checklist_modelo m INNER JOIN checklist cl on cl.id = m.idChecklist INNER JOIN setor_grupo sg ON sg.id = m.idSetorGrupo INNER JOIN setor s ON s.id = sg.idSetor WHERE sg.excluidoEm is NULL AND s.idObra = ?";
			if (idSetorGrupo != null) {
				// When idSetorGrupo is given, it is bound to this s.id filter, between the obra
				// and history parameters.
				sql += " AND s.id = ?";
			}
			// Existing pairs are matched by concatenating sector id and checklist id into one
			// string. A template row is kept only when no value in this history carries the same
			// concatenation.
			sql += " AND ( s.id || m.idChecklist) NOT IN ( SELECT v.idSetor || v.idChecklist FROM checklist_valor v WHERE v.idChecklistHistorico = ? )";
			Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
			GenericRawResults<String[]> rawResults;
			if (idSetorGrupo != null) {
				// Argument order must follow placeholder order: obra, then sector, then history.
				rawResults = dao.queryRaw(sql, Funcoes.getStringUUID(idSetor), Funcoes.getStringUUID(idSetorGrupo), Funcoes.getStringUUID(checklistHistorico.getId()));
			} else {
				rawResults = dao.queryRaw(sql, Funcoes.getStringUUID(idSetor), Funcoes.getStringUUID(checklistHistorico.getId()));
			}

			List<ChecklistValor> resultList = new ArrayList<>();
			for (String[] resultColumns : rawResults.getResults()) {
				resultList.add(mapToChecklistValor(resultColumns, 0, 1, 2, 3, 4, 5, 6, 7, checklistHistorico.getId()));
			}
			if (!resultList.isEmpty()) {
				for (ChecklistValor newChecklistValor : resultList) {
					// Rows are inserted one by one outside a transaction. Rows inserted before an
					// SQLException stay in the table, and c then reports only those.
					inserir(newChecklistValor);
					c++;
				}
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}

		return c;
	}

	/**
	 * Returns how many distinct value ids belong to the history. On an SQLException, the failure
	 * goes to BaseAPI.handleOnFailure and 0 is returned.
	 */
	public int contar(ChecklistHistorico checklistHistorico) {
		int quantidade = 0;
		try {
			Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValor.class);
			QueryBuilder<ChecklistValor, UUID> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("idChecklistHistorico", checklistHistorico.getId());
			// queryRawFirst returns the first result row or null; the null checks below keep the
			// count at 0 in that case.
			String[] colunas = queryBuilder.selectRaw("count(distinct id)").queryRawFirst();
			if (colunas != null && colunas[0] != null) {
				quantidade = Integer.parseInt(colunas[0]);
			}
		} catch (SQLException e) {
			BaseAPI.handleOnFailure(null, e);
		}
		return quantidade;
	}

	/**
	 * Counts template items through the join chain ChecklistModelo to Grupo to Obra. The obra id
	 * is filtered with idSetor. ORMLite links each pair of builders through their foreign fields.
	 */
	public int contarModelo(UUID idSetor) {
		int quantidade = 0;
		try {
			Dao<ChecklistModelo, UUID> checklistModeloDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistModelo.class);
			Dao<Grupo, UUID> grupoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
			Dao<Obra, UUID> obraDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
			QueryBuilder<ChecklistModelo, UUID> checklistModeloQueryBuilder = checklistModeloDao.queryBuilder();
			QueryBuilder<Grupo, UUID> grupoQueryBuilder = grupoDao.queryBuilder();
			QueryBuilder<Obra, UUID> obraQueryBuilder = obraDao.queryBuilder();
			obraQueryBuilder.where().idEq(idSetor);

			QueryBuilder<Grupo, UUID> grupoQueryBuilderGrtupoModelo = grupoQueryBuilder.join(obraQueryBuilder);
			QueryBuilder<ChecklistModelo, UUID> checklistModeloQueryBuilderIj = checklistModeloQueryBuilder.join(grupoQueryBuilderGrtupoModelo);
			// The table prefix is needed because the joined tables also have an id column.
			String[] colunas = checklistModeloQueryBuilderIj.selectRaw("count(distinct checklist_modelo.id)").queryRawFirst();
			if (colunas != null && colunas[0] != null) {
				quantidade = Integer.parseInt(colunas[0]);
			}
		} catch (SQLException e) {
			BaseAPI.handleOnFailure(null, e);
		}
		return quantidade;
	}
	/**
	 * Number of distinct sectors that have at least one value in the history; errors yield 0 as in
	 * contar.
	 */
	public int contarSetor(ChecklistHistorico checklistHistorico) {
		int quantidade = 0;
		try {
			Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValor.class);
			QueryBuilder<ChecklistValor, UUID> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("idChecklistHistorico", checklistHistorico.getId());
			String[] colunas = queryBuilder.selectRaw("count(distinct idSetor)").queryRawFirst();
			if (colunas != null && colunas[0] != null) {
				quantidade = Integer.parseInt(colunas[0]);
			}
		} catch (SQLException e) {
			BaseAPI.handleOnFailure(null, e);
		}
		return quantidade;
	}
	/**
	 * Number of distinct sector groups with values in the history; errors yield 0 as in contar.
	 */
	public int contarSetorGrupo(ChecklistHistorico checklistHistorico) {
		int quantidade = 0;
		try {
			Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValor.class);
			QueryBuilder<ChecklistValor, UUID> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("idChecklistHistorico", checklistHistorico.getId());
			String[] colunas = queryBuilder.selectRaw("count(distinct idSetorGrupo)").queryRawFirst();
			if (colunas != null && colunas[0] != null) {
				quantidade = Integer.parseInt(colunas[0]);
			}
		} catch (SQLException e) {
			BaseAPI.handleOnFailure(null, e);
		}
		return quantidade;
	}

	/**
	 * Deletes every value whose idObra equals the given id, across all histories.
	 */
	public void excluirListaProjeto(UUID idSetor) {
		db = BaseHelper.getInstance().getWritableDatabase();
		String where = "idObra = ?";

		String[] args = { Funcoes.getStringUUID(idSetor) };
		db.delete(tabela, where, args);
	}

	/**
	 * Removes all values of one history. An SQLException is logged to Crashlytics and swallowed,
	 * so callers cannot tell whether the delete ran.
	 */
	public void excluirPorIdChecklistHistorico(UUID idChecklistHistorico) {
		try {
			Dao checklistValorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValor.class);
			DeleteBuilder<ChecklistValor, UUID> delete = checklistValorDao.deleteBuilder();
			delete.where().eq("idChecklistHistorico", idChecklistHistorico);
			delete.delete();
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Returns the bean's id, generated by gerarContentValues when it was null. The row id that
	 * db.insert returns is ignored.
	 */
	public UUID inserir(ChecklistValor checklistValor) {
		ContentValues valores = gerarContentValues(checklistValor);
		db = BaseHelper.getInstance().getWritableDatabase();

		db.insert(tabela, null, valores);

		return checklistValor.getId();
	}

	/**
	 * Inserts many values with one compiled statement inside one transaction. If any row throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
	 */
	public void inserirLote(List<ChecklistValor> lista) {
		SQLiteStatement stmt = null;
		try {
			db = BaseHelper.getInstance().getWritableDatabase();
			stmt = db.compileStatement(sqlInserir);
			db.beginTransaction();
			for (ChecklistValor c : lista) {
				// Clears the previous row's values so that a skipped bind cannot leak into this
				// row.
				stmt.clearBindings();
				if (c.getId() == null)
					c.setId(UuidGenerator.getInstance().generate());

				stmt.bindString(1, Funcoes.getStringUUID(c.getId()));
				stmt.bindString(2, Funcoes.getStringUUID(c.getIdChecklist()));
				stmt.bindString(3, Funcoes.getStringUUID(c.getIdChecklistHistorico()));
				stmt.bindString(4, Funcoes.getStringUUID(c.getIdSetorGrupo()));
				stmt.bindString(5, Funcoes.getStringUUID(c.getIdObra()));
				// bindString rejects null, so descricao, observacao, idNr and the UUID strings
				// must be non-null. Only detalhe, ordem and idNrOrdem have bindNull branches.
				stmt.bindString(6, c.getDescricao());
				if (c.getDetalhe() == null)
					stmt.bindNull(7);
				else
					stmt.bindString(7, c.getDetalhe());
				stmt.bindDouble(8, c.getValor());
				stmt.bindString(9, c.getObservacao());
				stmt.bindString(10, c.getIdNr());
				if (c.getOrdem() == null)
					stmt.bindNull(11);
				else
					stmt.bindLong(11, c.getOrdem());
				if (c.isMaisAutuado())
					stmt.bindLong(12, 1);
				else
					stmt.bindLong(12, 0);

				stmt.bindLong(13, c.getOcorrencia());
				if (c.getIdNrOrdem() == null)
					stmt.bindNull(14);
				else
					stmt.bindString(14, c.getIdNrOrdem());

				// A null valorString is stored as an empty string, not NULL.
				// listarParaExportacao's IS NOT NULL filter therefore still returns such rows.
				stmt.bindString(15, Strings.nullToEmpty(c.getValorString()));
				stmt.bindString(16, Funcoes.getStringUUID(c.getIdSetor()));

				stmt.execute();
			}
			db.setTransactionSuccessful();
		} finally {
			if (stmt != null)
				stmt.close();
			if (db != null)
				db.endTransaction();
		}

	}

	/**
	 * Loads the values of a history for export, skipping rows with NULL valorString.
	 */
	public List<ChecklistValor> listarParaExportacao(ChecklistHistorico c) {
		List<ChecklistValor> lista = new ArrayList<ChecklistValor>();

		String where = "valorString IS NOT NULL AND idChecklistHistorico = ?";
		String[] whereArgs = { Funcoes.getStringUUID(c.getId()) };
		ChecklistHistoricoService checklistHistoricoService = new ChecklistHistoricoService();
		ChecklistHistorico checklistHistorico = checklistHistoricoService.localizar(c.getId());
		// The history is reloaded from storage. If it is not found, or it is already exported,
		// rows still marked "NI" are also left out. Only an existing history not yet exported
		// includes them.
		if(checklistHistorico != null ? checklistHistorico.isExportado() : true){
			where += " AND valorString != 'NI'";
		}
		
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(
				tabela,
				colunas,
				where,
				whereArgs,
				null,
				null,
				null);

		// The cursor columns follow colunas, which ChecklistValor(cursor) reads.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ChecklistValor checklistValor = new ChecklistValor(cursor);
			lista.add(checklistValor);
		}

		cursor.close();

		return lista;
	}

	/**
	 * All values of one history. The empty orderBy adds no ORDER BY clause, so row order is
	 * whatever SQLite returns.
	 */
	public List<ChecklistValor> listarPorIdChecklistHistorico(UUID idChecklistHistorico) {
		List<ChecklistValor> lista = new ArrayList<ChecklistValor>();

		String where = "idChecklistHistorico = ?";
		String[] whereArgs = { Funcoes.getStringUUID(idChecklistHistorico) };
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(
				tabela,
				colunas,
				where,
				whereArgs,
				null,
				null,
				"");

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ChecklistValor checklistValor = new ChecklistValor(cursor);
			lista.add(checklistValor);
		}

		cursor.close();

		return lista;
	}

	/**
	 * ordenacao goes straight into ORDER BY and is meant to be one of the ORDEM_ or ID_NR_
	 * constants above. Null means no ordering.
	 */
	public List<ChecklistValor> listarPorIdSetorGrupo(UUID idSetorGrupo, String ordenacao) {
		List<ChecklistValor> lista = new ArrayList<ChecklistValor>();

		String where = "idSetorGrupo = ?";
		String[] whereArgs = { Funcoes.getStringUUID(idSetorGrupo) };
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(
				tabela,
				colunas,
				where,
				whereArgs,
				null,
				null,
				ordenacao);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ChecklistValor checklistValor = new ChecklistValor(cursor);
			lista.add(checklistValor);
		}

		cursor.close();

		return lista;
	}


	/**
	 * Search within one sector group: descricao matches busca anywhere, idNr only as a prefix. For
	 * busca "18", descricao "item 18 a" and idNr "18.2" match, but idNr "2.18" does not. A % or _
	 * inside busca acts as a wildcard.
	 */
	public List<ChecklistValor> listarPorIdSetorGrupoEDescricao(UUID idSetorGrupo, String busca, String ordenacao) {
		List<ChecklistValor> lista = new ArrayList<ChecklistValor>();
		String filtroBusca = "%" + busca + "%";
		String where = "idSetorGrupo = ? and (descricao like ? or idNr like ?)";
		String[] whereArgs = {Funcoes.getStringUUID(idSetorGrupo), filtroBusca, busca + "%"};
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(
				tabela,
				colunas,
				where,
				whereArgs,
				null,
				null,
				ordenacao);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ChecklistValor checklistValor = new ChecklistValor(cursor);
			lista.add(checklistValor);
		}

		cursor.close();

		return lista;
	}

	/**
	 * Returns the value with its anexos, imagens, audios and ações loaded and carregado set, or
	 * null if no row has this id.
	 */
	public ChecklistValor localizarPorId(UUID id) {
		ChecklistValor checklistValor = null;

		String where = "id = ?";
		String[] whereArgs = { Funcoes.getStringUUID(id) };
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(
				tabela,
				colunas,
				where,
				whereArgs,
				null,
				null,
				null);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			checklistValor = new ChecklistValor(cursor);
			checklistValor.setCarregado(true);
			ChecklistValorAnexoDao checklistValorAnexoDao = new ChecklistValorAnexoDao();
			checklistValor.setAnexos(checklistValorAnexoDao.listarPorIdChecklistValor(checklistValor.getId()));
			ChecklistValorImagemDao checklistValorImagemDao = new ChecklistValorImagemDao();
			checklistValor.setImagens(checklistValorImagemDao.listarPorIdChecklistValor(checklistValor.getId()));
			ChecklistValorAudioDao checklistValorAudioDao = new ChecklistValorAudioDao();
			checklistValor.setAudios(checklistValorAudioDao.listarPorIdChecklistValor(checklistValor.getId()));
			SetorGrupoService setorGrupoService = new SetorGrupoService();
			// Ações are looked up by the group's idSetor, so the sector group must exist for any
			// value found.
			Grupo g = setorGrupoService.localizar(checklistValor.getIdSetorGrupo());
			AcaoService acaoService = new AcaoService();
			checklistValor.setAcoes(acaoService.listarPorReferenciaEOrigem(g.getIdSetor(), checklistValor.getIdChecklist(), id));
		}

		cursor.close();
		return checklistValor;
	}

	/**
	 * Same filter as listarPorIdSetorGrupoEDescricao, but it fetches only ids and stops at the
	 * first row, just to tell whether any match exists.
	 */
	public boolean possuiItemComIdSetorGrupoEDescricao(UUID idSetorGrupo, String busca) {

		boolean possuiItem = false;
		String filtroBusca = "%" + busca + "%";
		String where = "idSetorGrupo = ? and (descricao like ? or idNr like ?)";
		String[] whereArgs = {Funcoes.getStringUUID(idSetorGrupo), filtroBusca, busca + "%"};
		db = BaseHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(
				tabela,
				new String[] { "id" },
				where,
				whereArgs,
				null,
				null,
				null);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			possuiItem = true;
			break;
		}

		cursor.close();

		return possuiItem;
	}

	/**
	 * A null id or an id not found in the table leads to inserir, otherwise alterar. The lookup
	 * goes through localizarPorId, so each save of an existing id also runs its child-list
	 * queries.
	 */
	public UUID salvar(ChecklistValor checklistValor) {
		UUID retorno = null;

		if (checklistValor.getId() == null
				|| localizarPorId(checklistValor.getId()) == null) {
			retorno = inserir(checklistValor);
		} else {
			retorno = alterar(checklistValor);
		}

		return retorno;
	}

	/**
	 * Counts "OK" values of the history whose sector requires a conformity image and which have no
	 * image. The count runs on the chained builder, and ORMLite ANDs the where clauses of all
	 * joined builders.
	 */
	public void verificarFotosConformidade(UUID checklistHistoricoId) throws Exception {
		Dao checklistDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValor.class);
		Dao imagemDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValorImagem.class);
		Dao grupoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
		Dao setorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);

		QueryBuilder<ChecklistValor, UUID> checklistQueryBuilder = checklistDao.queryBuilder();
		QueryBuilder<ChecklistValorImagem, UUID> imagemQueryBuilder = imagemDao.queryBuilder();
		QueryBuilder<Grupo, UUID> grupoQueryBuilder = grupoDao.queryBuilder();
		QueryBuilder<Setor, UUID> setorQueryBuilder = setorDao.queryBuilder();

		QueryBuilder<Grupo, UUID> grupoSetorQueryBuilder = grupoQueryBuilder.join(setorQueryBuilder);
		QueryBuilder<ChecklistValor, UUID> checklistGrupoQueryBuilder = checklistQueryBuilder.join(grupoSetorQueryBuilder);
		// The left join keeps values without a matching image row; the isNull filter below keeps
		// only those.
		QueryBuilder<ChecklistValor, UUID> checklistFotosQueryBuilder = checklistGrupoQueryBuilder.leftJoin(imagemQueryBuilder);

		setorQueryBuilder.where().eq("imagemObrigatoriaConformidade", true);
		// Checke se valorString esta como OK e idChecklistHistorico
		checklistQueryBuilder.where().eq("valorString", "OK").and().eq("idChecklistHistorico", checklistHistoricoId);
		// checagem se realmente não possui imagem
		imagemQueryBuilder.where().isNull("idChecklistValor");
		List<ChecklistValor> checklistFotos = new ArrayList<>();

		// A non-zero count aborts with the message below, which reports that count.
		Long count = checklistFotosQueryBuilder.countOf();

		if (count > 0) {
			throw new Exception(String.format("Existem %s itens conformes sem anexo de imagem. Anexe imagem antes de exportar",count));
		}
	}

	/**
	 * Throws when the history has "NA" values, in sectors that require an observation for them,
	 * whose observation is missing.
	 */
	public void verificarObservacaoNaoAplicavel(UUID checklistHistoricoId) throws Exception {
		Dao checklistDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValor.class);
		Dao grupoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
		Dao setorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);

		QueryBuilder<ChecklistValor, UUID> checklistQueryBuilder = checklistDao.queryBuilder();
		QueryBuilder<Grupo, UUID> grupoQueryBuilder = grupoDao.queryBuilder();
		QueryBuilder<Setor, UUID> setorQueryBuilder = setorDao.queryBuilder();

		QueryBuilder<Grupo, UUID> grupoSetorQueryBuilder = grupoQueryBuilder.join(setorQueryBuilder);
		QueryBuilder<ChecklistValor, UUID> checklistGrupoQueryBuilder = checklistQueryBuilder.join(grupoSetorQueryBuilder);

		// The observation test counts values whose observacao is empty or NULL.
		setorQueryBuilder.where().eq("observacaoObrigatoriaNaoAplicavel", true);
		// Checke se valorString esta como NA, idChecklistHistorico e observacao vazia
		Where<ChecklistValor, UUID> w = checklistQueryBuilder.where();
		// The three-argument and builds "NA" AND the history id AND (empty OR NULL observacao)
		// into a single clause.
		w.and(w.eq("valorString", "NA"), w.eq("idChecklistHistorico", checklistHistoricoId), w.or(w.eq("observacao", ""), w.isNull("observacao")));

		List<ChecklistValor> checklistFotos = new ArrayList<>();

		// countOf runs on the joined builder, so the sector filter on
		// observacaoObrigatoriaNaoAplicavel applies too.
		Long count = checklistGrupoQueryBuilder.countOf();

		if (count > 0) {
			throw new Exception(String.format("Existem %s itens n\u00e3o aplic\u00e1veis sem observa\u00e7\u00e3o. Adicione observa\u00e7\u00e3o antes de exportar",count));
		}
	}

	/**
	 * Throws when any value still marked "NI" in the history belongs to a sector that requires a
	 * checklist and that the history has already started.
	 */
	public void verificarTodosMarcados(UUID checklistHistoricoId) throws Exception {
		SetorService setorService = new SetorService();
		// Only sectors returned here as started for the history are checked, so a required sector
		// with no progress does not block export.
		Set<UUID> setoresIniciados = setorService.listarIdsSetoresIniciadosPorIdHistorico(checklistHistoricoId);

		Dao checklistDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValor.class);
		Dao grupoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
		Dao setorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);

		QueryBuilder<ChecklistValor, UUID> checklistQueryBuilder = checklistDao.queryBuilder();
		QueryBuilder<Grupo, UUID> grupoQueryBuilder = grupoDao.queryBuilder();
		QueryBuilder<Setor, UUID> setorQueryBuilder = setorDao.queryBuilder();

		setorQueryBuilder.where().eq("checklistObrigatorio", true).and().in("id", setoresIniciados);
		QueryBuilder<Grupo, UUID> grupoSetorQueryBuilder = grupoQueryBuilder.join(setorQueryBuilder);
		QueryBuilder<ChecklistValor, UUID> checklistGrupoQueryBuilder = checklistQueryBuilder.join(grupoSetorQueryBuilder);

		// Values still "NI" are unmarked; any such row in a required, started sector makes the
		// count positive and aborts export.
		checklistQueryBuilder.where().eq("valorString", "NI").and().eq("idChecklistHistorico", checklistHistoricoId);
		List<ChecklistValor> checklistFotos = new ArrayList<>();

		Long count = checklistGrupoQueryBuilder.countOf();

		if (count > 0) {
			throw new Exception("Existem checklists n\u00e3o preenchidos que s\u00e3o obrigat\u00f3rios. Verifique e preencha antes de exportar");
		}
	}

}
