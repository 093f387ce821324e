/*
 * ORMLite DAO for Checklist rows keyed by UUID. It adds two aggregate queries: a row count and the
 * highest versao. Both read the single value of the first raw result row and fall back to 0 when
 * there is no value or the query fails.
 */
package br.com.ixvetor.nr18.checklist;

import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class ChecklistDao extends BaseDaoImpl<Checklist, UUID> {

    public ChecklistDao(final ConnectionSource connectionSource, final Class<Checklist> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Counts rows with a non-null id through a separate DAO built on BaseHelper's connection
     * source. An SQLException is passed to BaseAPI.handleOnFailure, and 0 is returned.
     */
    protected long contar() {
        try {
            final Dao<Checklist, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);

            final QueryBuilder<Checklist, UUID> queryBuilder = dao.queryBuilder();
            queryBuilder.selectRaw("count(id)");
            final String[] result = queryBuilder.queryRawFirst();
            if (result != null) {
                final String value = result[0];
                if (value != null) {
                    return Long.parseLong(value);
                }
            }
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(null, e);
        }
        return 0;
    }

    /**
     * With rows at versao 3 and 7 this returns 7. On an empty table MAX returns NULL, so value is
     * null and the result stays 0. An SQLException is logged to Crashlytics, and 0 is returned.
     */
    public Long ultimaVersao() {
        Long valor = 0L;
        try {
            final QueryBuilder<Checklist, UUID> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("MAX(versao)");
            final String[] result = queryBuilder.queryRawFirst();
            if (result != null) {
                final String value = result[0];
                if (value != null) {
                    valor = Long.parseLong(value);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return valor;
    }
}
