/*
 * ORMLite DAO for EpiEmpregadorOcupacao with three joined queries. They count the live links of
 * one occupation, find the highest versao for the selected project's client, and find the live
 * link between a given EpiEmpregador and occupation. Each query builds a QueryBuilder for the
 * linked table, filters it by id and joins it to this table. SQL errors are logged and become 0 or
 * null.
 */
package br.com.ixvetor.nr18.epi;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoDao;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class EpiEmpregadorOcupacaoDao extends BaseDaoImpl<EpiEmpregadorOcupacao, UUID>{

	public EpiEmpregadorOcupacaoDao(ConnectionSource connectionSource, Class<EpiEmpregadorOcupacao> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * Counts links not marked as excluded whose OcupacaoProjeto has the given id; returns 0 on
	 * error.
	 */
	public long quantidadeItensPorOcupacao(UUID idOcupacao) {
		long quantidade = 0;
		try {
			OcupacaoProjetoDao ocpDao = DaoManager.createDao(getConnectionSource(), OcupacaoProjeto.class);
			QueryBuilder<EpiEmpregadorOcupacao, UUID> qbEO = queryBuilder();
			QueryBuilder<OcupacaoProjeto, UUID> qbOP = ocpDao.queryBuilder();

			qbEO.where().isNull(EpiEmpregadorOcupacao.COLUNA_EXCLUIDO_EM);
			qbOP.where().idEq(idOcupacao);
			qbEO.join(qbOP);
			quantidade = qbEO.countOf();
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		return quantidade;
	}

	public Long ultimaVersao() {
		Long versao = 0L;

		try {
			QueryBuilder<EpiEmpregadorOcupacao, UUID> qbEO = queryBuilder();

			// The join chain is link, then OcupacaoProjeto, then Obra, then Cliente. Only links
			// whose occupation belongs to an Obra of the selected project's client are counted.
			QueryBuilder<OcupacaoProjeto, ?> qbOP = DaoManager.createDao(getConnectionSource(), OcupacaoProjeto.class).queryBuilder();
			QueryBuilder<Obra, ?> qbObra = DaoManager.createDao(getConnectionSource(), Obra.class).queryBuilder();
			QueryBuilder<Cliente, UUID> qbCliente = DaoManager.<Dao<Cliente, UUID>, Cliente>createDao(getConnectionSource(), Cliente.class).queryBuilder();

			qbCliente.where().idEq(Moblean.getProjetoSelecionado().getIdCliente());

			qbOP.join(qbObra.join(qbCliente));
			// The column is qualified with the table name so MAX stays unambiguous if a joined
			// table also has a versao column. An empty result gives null, and the method then
			// returns 0.
			qbEO.join(qbOP).selectRaw("MAX(epi_empregador_ocupacao.versao)");

			String[] versaoMaxima = qbEO.queryRawFirst();

			if (versaoMaxima != null && versaoMaxima[0] != null) {
				versao = Long.parseLong(versaoMaxima[0]);
			}

		} catch (SQLException e) {
			Crashlytics.logException(e);
		}

		return versao;
	}

	/**
	 * Returns the first non-excluded link that joins both ids. Returns null if either argument is
	 * null, if nothing matches, or if the query fails.
	 */
	public EpiEmpregadorOcupacao localizarPorIdEpiEmpregador(EpiEmpregador epiEmpregador, OcupacaoProjeto ocupacaoProjeto) {
		if (epiEmpregador == null || ocupacaoProjeto == null) return null;
		try {
			EpiDao epiDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class);
			QueryBuilder<EpiEmpregadorOcupacao, UUID> qbEpiEmpregadorOcupacao = queryBuilder();
			qbEpiEmpregadorOcupacao.where().isNull(EpiEmpregadorOcupacao.COLUNA_EXCLUIDO_EM);

			QueryBuilder<EpiEmpregador, UUID> qbEpiEmpregador = DaoManager.<Dao<EpiEmpregador, UUID>, EpiEmpregador>createDao(epiDao.getConnectionSource(), EpiEmpregador.class).queryBuilder();
			qbEpiEmpregador.where().idEq(epiEmpregador.getId());
			qbEpiEmpregadorOcupacao.join(qbEpiEmpregador);

			QueryBuilder<OcupacaoProjeto, UUID> qbOcupacaoProjeto = DaoManager.<Dao<OcupacaoProjeto, UUID>, OcupacaoProjeto>createDao(epiDao.getConnectionSource(), OcupacaoProjeto.class).queryBuilder();
			qbOcupacaoProjeto.where().idEq(ocupacaoProjeto.getId());
			qbEpiEmpregadorOcupacao.join(qbOcupacaoProjeto);

			return qbEpiEmpregadorOcupacao.queryForFirst();
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		return null;
	}

}
