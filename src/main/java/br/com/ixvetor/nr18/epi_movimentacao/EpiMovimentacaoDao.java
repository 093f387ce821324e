/*
 * Custom DAO for EpiMovimentacao, wired in through the entity's daoClass, adding a query for the
 * highest stored versao. It returns 0 when the table is empty or the query fails.
 */
package br.com.ixvetor.nr18.epi_movimentacao;

import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class EpiMovimentacaoDao extends BaseDaoImpl<EpiMovimentacao, UUID> {

    public Long ultimaVersao() {
        Long ultimaVersao = 0L;
        try {
            QueryBuilder<EpiMovimentacao, UUID> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("MAX(versao)");
            String[] colunas = queryBuilder.queryRawFirst();
            if (colunas != null) {
                String resultado = colunas[0];
                // MAX over an empty table yields one row holding SQL NULL, so resultado is null
                // and the result stays 0.
                if (resultado != null) {
                    ultimaVersao = Long.parseLong(resultado);
                }
            }
        } catch (SQLException e) {
            // The error is logged and swallowed, so callers cannot tell a failure from an empty
            // table.
            Crashlytics.logException(e);
        }
        return ultimaVersao;
    }

    public EpiMovimentacaoDao(ConnectionSource connectionSource, Class<EpiMovimentacao> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
