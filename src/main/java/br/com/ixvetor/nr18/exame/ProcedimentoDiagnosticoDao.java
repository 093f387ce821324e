/*
 * Custom DAO for ProcedimentoDiagnostico adding two scalar queries, a row count and the highest
 * versao. Both read the first row of a raw select and return 0 when there is no value or an
 * SQLException occurs, which is logged.
 */
package br.com.ixvetor.nr18.exame;

import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ProcedimentoDiagnosticoDao extends BaseDaoImpl<ProcedimentoDiagnostico, Long> {

    public int contar() {
        try {
            QueryBuilder<ProcedimentoDiagnostico, Long> queryBuilder = queryBuilder();
            // count(id) always yields a number, so the 0 fallback is reached only on error.
            queryBuilder.selectRaw("count(id)");
            String[] colunas = queryBuilder.queryRawFirst();
            if (colunas != null) {
                String resultado = colunas[0];
                if (resultado != null) {
                    return Integer.parseInt(resultado);
                }
            }
        } catch (SQLException e) {
            // The error is logged and swallowed, so 0 can also mean the query failed.
            Crashlytics.logException(e);
        }
        return 0;
    }

    public Long ultimaVersao() {
        Long ultimaVersao = 0L;
        try {
            QueryBuilder<ProcedimentoDiagnostico, Long> queryBuilder = queryBuilder();
            // Example: versao values 100 and 250 give "250", parsed to 250L; an empty table gives
            // SQL NULL and the result stays 0.
            queryBuilder.selectRaw("MAX(versao)");
            String[] colunas = queryBuilder.queryRawFirst();
            if (colunas != null) {
                String resultado = colunas[0];
                if (resultado != null) {
                    ultimaVersao = Long.parseLong(resultado);
                }
            }
        } catch (SQLException e) {
            // Logged and swallowed like contar, so callers get 0 on failure.
            Crashlytics.logException(e);
        }
        return ultimaVersao;
    }

    /**
     * ORMLite builds the DAO named by daoClass through a constructor taking a ConnectionSource and
     * the entity class.
     */
    public ProcedimentoDiagnosticoDao(ConnectionSource connectionSource, Class<ProcedimentoDiagnostico> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
