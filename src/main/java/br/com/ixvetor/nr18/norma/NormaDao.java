/*
 * ORMLite DAO for Norma keyed by UUID, adding two queries: how many normas are linked to the main
 * client, and the highest versao stored. Both log SQLException to Crashlytics and return 0 instead
 * of throwing.
 */
package br.com.ixvetor.nr18.norma;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Norma;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class NormaDao extends BaseDaoImpl<Norma, UUID> {

    public NormaDao(ConnectionSource connectionSource, Class<Norma> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Inner-joins norma to norma_cliente rows whose idCliente is the main client's id, and counts
     * the joined rows.
     */
    public long contar() {
        long contador = 0;
        try {
            Dao<NormaCliente, String> normaClienteDao = DaoManager.createDao(getConnectionSource(), NormaCliente.class);

            QueryBuilder<Norma, UUID> normaQB = queryBuilder();
            QueryBuilder<NormaCliente, String> normaClienteQB = normaClienteDao.queryBuilder();
            normaClienteQB.where().eq(NormaCliente.COLUNA_ID_CLIENTE, Moblean.getClientePrincipal().getId());
            normaQB.join(normaClienteQB);

            contador = normaQB.countOf();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return contador;
    }

    /**
     * Reads the raw MAX(versao) string and parses it; for stored versions 3 and 7 the result is
     * "7", giving 7.
     */
    public Long ultimaVersao() {        
        long versao = 0;
        try {
            QueryBuilder<Norma, UUID> normaQB = queryBuilder();
            normaQB.selectRaw("MAX(versao)");
            String[] resultado = normaQB.queryRawFirst();
            // MAX over an empty table yields SQL NULL, so resultado[0] is null and the method
            // returns 0.
            if (resultado != null && resultado[0]!= null) {
                versao = Long.parseLong(resultado[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } 
        
        return versao;
    }
}
