/*
 * ORMLite DAO for Treinamento rows keyed by UUID, adding nothing beyond the inherited operations.
 */
package br.com.ixvetor.nr18.treinamento;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class TreinamentoDao extends BaseDaoImpl<Treinamento, UUID> {

	public TreinamentoDao(ConnectionSource connectionSource, Class<Treinamento> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
