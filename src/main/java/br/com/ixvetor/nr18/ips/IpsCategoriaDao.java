/*
 * ORMLite DAO for categories with two raw aggregate queries: the total row count and the highest
 * stored version for the main client. Both read the first result row as strings and parse it. On
 * SQLException they log the error and return 0.
 */
package br.com.ixvetor.nr18.ips;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class IpsCategoriaDao extends BaseDaoImpl<IpsCategoria, Long> {

    public IpsCategoriaDao(ConnectionSource connectionSource, Class<IpsCategoria> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int contar(){
        int count = 0;
        try {
            QueryBuilder<IpsCategoria, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("count(id)");
            String[] firstResult = queryBuilder.queryRawFirst();
            if (firstResult != null && firstResult[0] != null) {
                // count(id) skips rows with a null id, and an empty table yields "0".
                count = Integer.parseInt(firstResult[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return count;
    }

    public Long ultimaVersao(){
        Long versao = 0L;
        try {
            QueryBuilder<IpsCategoria, Long> queryBuilder = queryBuilder();
            // Only rows whose idCliente equals the main client's id take part, so shared rows with
            // a null client never raise the result. MAX over no rows gives null, which leaves the
            // result at 0L.
            queryBuilder.selectRaw("MAX(versao)").where().eq(IpsCategoria.COLUMN_EMPLOYER_ID,
                    Moblean.getClientePrincipal().getId());
            String[] firstResult = queryBuilder.queryRawFirst();
            if(firstResult != null && firstResult[0] != null){
                versao = Long.parseLong(firstResult[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return  versao;
    }

}
