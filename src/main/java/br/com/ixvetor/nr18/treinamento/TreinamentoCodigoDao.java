/*
 * Adds counting and versioning queries on top of ORMLite's generic DAO for training codes. Each
 * method runs a raw aggregate select and parses the first column of the first row. It falls back
 * to zero when the query yields no value or a SQLException occurs, and a SQLException is also
 * reported to Crashlytics.
 */
package br.com.ixvetor.nr18.treinamento;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TreinamentoCodigoDao extends BaseDaoImpl<TreinamentoCodigo, Long> {

	public int contar() {
		try {
			QueryBuilder<TreinamentoCodigo, Long> queryBuilder = queryBuilder();

			queryBuilder.selectRaw("count(codigo)");
			String[] resultado = queryBuilder.queryRawFirst();

			if (resultado != null && resultado[0] != null) {
				return Integer.parseInt(resultado[0]);
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		return 0;
	}

	/**
	 * Counts only rows whose excluidoEm is null; the literal column name matches the field because
	 * ORMLite names columns after fields by default.
	 */
	public int contarAtivos() {
		try {
			QueryBuilder<TreinamentoCodigo, Long> queryBuilder = queryBuilder();
			Where<TreinamentoCodigo, Long> where = queryBuilder.where();

			where.isNull("excluidoEm");

			PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

			queryBuilder.selectRaw("count(codigo)");

			String[] resultado = queryBuilder.queryRawFirst();
			if (resultado != null && resultado[0] != null) {
				return Integer.parseInt(resultado[0]);
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		return 0;
	}

	/**
	 * MAX over an empty table returns NULL, so a fresh database yields 0 and the next sync asks
	 * for everything from version 0.
	 */
	public Long ultimaVersao() {
		Long versao = 0L;
		try {
			QueryBuilder<TreinamentoCodigo, Long> queryBuilder = queryBuilder();
			queryBuilder.selectRaw("MAX(versao)");
			String[] resultado = queryBuilder.queryRawFirst();
			if (resultado != null && resultado[0] != null) {
				versao = Long.parseLong(resultado[0]);
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		return versao;
	}

	public TreinamentoCodigoDao(ConnectionSource connectionSource, Class<TreinamentoCodigo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
