/*
 * Adds to the ORMLite DAO for EpiEmpregador one query: the highest stored versao among rows tied
 * to the client of the selected project.
 */
package br.com.ixvetor.nr18.epi;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class EpiEmpregadorDao extends BaseDaoImpl<EpiEmpregador, UUID>{

	public EpiEmpregadorDao(ConnectionSource connectionSource, Class<EpiEmpregador> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * Joins the Cliente table, filtered by the selected project's idCliente, and reads MAX(versao)
	 * from the first raw row. Returns 0 when the project has no client, when no row matches (MAX
	 * yields null), or when the query throws, in which case the error is logged.
	 */
	public Long ultimaVersao() {
		Long versao = 0L;

		if (Moblean.getProjetoSelecionado().getIdCliente() == null) return versao;

		try {
			QueryBuilder<EpiEmpregador, UUID> qbEpiEmpregador = queryBuilder();
			QueryBuilder<Cliente, UUID> qbCliente = DaoManager.<Dao<Cliente, UUID>, Cliente>createDao(getConnectionSource(), Cliente.class).queryBuilder();

			qbCliente.where().idEq(Moblean.getProjetoSelecionado().getIdCliente());
			qbEpiEmpregador.join(qbCliente).selectRaw("MAX(versao)");

			String[] versaoMaxima = qbEpiEmpregador.queryRawFirst();

			if (versaoMaxima != null && versaoMaxima[0] != null) {
				versao = Long.parseLong(versaoMaxima[0]);
			}

		} catch (SQLException e) {
			Crashlytics.logException(e);
		}

		return versao;
	}

}
