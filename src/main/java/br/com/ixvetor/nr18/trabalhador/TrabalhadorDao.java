package br.com.ixvetor.nr18.trabalhador;

import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

/**
 * ORMLite DAO for Trabalhador (table funcionario).
 */
public class TrabalhadorDao extends BaseDaoImpl<Trabalhador, UUID> {

    public TrabalhadorDao(ConnectionSource connectionSource, Class<Trabalhador> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Counts the rows whose papeis contain the given role ("trabalhador", "medico" or "instrutor").
     * Returns 0 when the count cannot be read.
     */
    public int contar(String papel) {
        try {
            QueryBuilder<Trabalhador, UUID> queryBuilder = queryBuilder();
            queryBuilder.where().like(Trabalhador.COLUNA_PAPEIS, FuncoesString.argContains(papel));
            queryBuilder.selectRaw("count(" + Trabalhador.COLUNA_ID + ")");
            String[] resultado = queryBuilder.queryRawFirst();
            if (resultado != null && resultado[0] != null) {
                return Integer.parseInt(resultado[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return 0;
    }
}
