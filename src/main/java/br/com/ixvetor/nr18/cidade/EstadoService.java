/*
 * Lists up to 100 states ordered by name, ascending. A database error is logged and an empty list
 * is returned instead of an exception.
 */
package br.com.ixvetor.nr18.cidade;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EstadoService {
    public List<Estado> listar() {
        try {
            QueryBuilder<Estado, ?> queryBuilder = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Estado.class).queryBuilder();
            // Orders by the column named "nome", which must match the Estado column name.
            queryBuilder.orderBy("nome", true);
            queryBuilder.limit(100L);

            return queryBuilder.query();
        } catch (SQLException erro) {
            Crashlytics.logException(erro);
        }

        return new ArrayList<>();
    }
}
