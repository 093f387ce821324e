/*
 * Local query helpers for checklist groups on top of ORMLite. On SQLException each one logs the
 * error and returns a fallback: an empty list, null, false or 0.
 */
package br.com.ixvetor.nr18.checklist;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GrupoService {

    /**
     * Returns the groups of one norma in ascending idNrOrdem order.
     */
    public List<Grupo> listarPorNorma(UUID idNorma) {
        try {
            QueryBuilder<Grupo, UUID> queryBuilder = getDao().queryBuilder();
            Where<Grupo, UUID> where = queryBuilder.where();
            where.eq(Grupo.COLUNA_ID_NORMA, idNorma);
            queryBuilder.orderBy(Grupo.ID_NR_ORDEM, true);
            return queryBuilder.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return new ArrayList<>();
    }

    public Grupo localizar(UUID id) {
        // A null id returns null without touching the database.
        if (id == null) {
            return null;
        }
        try {
            GrupoDao dao = (GrupoDao) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
            return dao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    public boolean temRegistro() {
        try {
            GrupoDao dao = (GrupoDao) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
            // Delegates to GrupoDao.contar, so only groups tied to the main client count, not
            // every row.
            return dao.contar() > 0L;
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    /**
     * Unlike GrupoDao.ultimaVersao, this takes MAX(versao) over all rows with no client filter; an
     * empty table gives 0.
     */
    public Long ultimaVersao() {
        Long ultimaVersao = 0L;
        try {
            QueryBuilder<Grupo, UUID> queryBuilder = getDao().queryBuilder();
            queryBuilder.selectRaw("MAX(versao)");
            String[] result = queryBuilder.queryRawFirst();
            if (result != null && result[0] != null) {
                ultimaVersao = Long.parseLong(result[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return ultimaVersao;
    }

    private Dao<Grupo, UUID> getDao() throws SQLException {
        return DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
    }
}
