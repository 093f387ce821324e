/*
 * ORMLite DAO for Terceiro that adds two aggregate queries. Each runs a raw select through the
 * query builder and parses the first column of the first row. It falls back to 0 when there is no
 * row, the value is null, or an SQLException occurs; the exception is logged.
 */
package br.com.ixvetor.nr18.terceiro;

import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class TerceiroDao extends BaseDaoImpl<Terceiro, UUID> {

    public TerceiroDao(ConnectionSource connectionSource, Class<Terceiro> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Counts every row with a non-null id, including rows marked as excluded and rows from any
     * client, because no filter is applied.
     */
    public int contar() {
        try {
            QueryBuilder<Terceiro, UUID> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("count(id)");
            String[] resultado = queryBuilder.queryRawFirst();
            if (resultado != null) {
                String val = resultado[0];
                if (val != null) {
                    return Integer.parseInt(val);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return 0;
    }

    /**
     * On an empty table MAX returns null, so the method returns 0.
     */
    public Long ultimaVersao() {
        Long ultimaVersao = 0l;
        try {
            QueryBuilder<Terceiro, UUID> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("MAX(versao)");
            String[] resultado = queryBuilder.queryRawFirst();
            if (resultado != null) {
                String val = resultado[0];
                if (val != null) {
                    ultimaVersao = Long.parseLong(val);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return ultimaVersao;
    }

}
