/*
 * Adds two aggregate queries to the ORMLite DAO for unidade_medida, each reading the first column
 * of the first raw result row and falling back to zero when the value is absent or the query
 * fails.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class UnidadeMedidaDao extends BaseDaoImpl<UnidadeMedida, Long> {
  /**
   * Counts rows with count(id); a SQL error is logged and gives 0, so callers cannot tell an error
   * from an empty table.
   */
  public int contar() {
    try {
      QueryBuilder<UnidadeMedida, Long> builder = queryBuilder();
      builder.selectRaw("count(id)");
      String[] rawResults = builder.queryRawFirst();
      if (rawResults != null) {
        String countStr = rawResults[0];
        if (countStr != null) {
          return Integer.parseInt(countStr);
        }
      }
    } catch (SQLException e) {
      Crashlytics.logException(e);
    }
    return 0;
  }

  /**
   * MAX(versao) yields a null column on an empty table, leaving 0; rows with versions 100 and 250
   * give 250, and the result is never null.
   */
  public Long ultimaVersao() {
    long versao = 0;
    try {
      QueryBuilder<UnidadeMedida, Long> builder = queryBuilder();
      builder.selectRaw("MAX(versao)");
      String[] rawResults = builder.queryRawFirst();
      if (rawResults != null) {
        String versaoStr = rawResults[0];
        if (versaoStr != null) {
          versao = Long.parseLong(versaoStr);
        }
      }
    } catch (SQLException e) {
      Crashlytics.logException(e);
    }
    return versao;
  }

  public UnidadeMedidaDao(ConnectionSource connectionSource, Class<UnidadeMedida> dataClass) throws SQLException {
    super(connectionSource, dataClass);
  }
}
