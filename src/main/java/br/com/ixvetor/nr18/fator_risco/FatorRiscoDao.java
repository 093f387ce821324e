/*
 * ORMLite DAO for risk factors that adds two aggregate queries run as raw SQL. Each returns 0 when
 * the table is empty or the query fails, and failures are reported through
 * Crashlytics.logException rather than thrown.
 */
package br.com.ixvetor.nr18.fator_risco;

import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class FatorRiscoDao extends BaseDaoImpl<FatorRisco, Long> {

    public FatorRiscoDao(ConnectionSource connectionSource, Class<FatorRisco> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public int contar() {
        try {
            QueryBuilder<FatorRisco, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("count(id)");
            // count(id) yields one row with one column, and its first cell is parsed as the count.
            String[] contagemFatorRisco = queryBuilder.queryRawFirst();
            if (contagemFatorRisco != null && contagemFatorRisco[0] != null) {
                return Integer.parseInt(contagemFatorRisco[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return 0;
    }

    /**
     * Retorna a última versao da tabela
     */
    public Long ultimaVersao() {
        Long versao = 0L;
        try {
            QueryBuilder<FatorRisco, Long> qb = queryBuilder();
            // MAX(versao) is NULL on an empty table, so result[0] is null and 0 is returned, the
            // same value a forced update sends.
            qb.selectRaw("MAX(versao)");
            String[] result = qb.queryRawFirst();
            if (result != null && result[0] != null) {
                versao = Long.parseLong(result[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return versao;
    }
}
