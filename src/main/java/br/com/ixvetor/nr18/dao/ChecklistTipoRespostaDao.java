/*
 * ORMLite DAO for checklist answer types keyed by UUID, with one query listing a checklist's
 * answers that are not marked deleted.
 */
package br.com.ixvetor.nr18.dao;

import br.com.ixvetor.nr18.bean.ChecklistTipoResposta;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChecklistTipoRespostaDao extends BaseDaoImpl<ChecklistTipoResposta, UUID> {

    /**
     * Binds to the connection source of the BaseHelper singleton.
     */
    public ChecklistTipoRespostaDao() throws SQLException {
        super(BaseHelper.getInstance().getConnectionSource(), ChecklistTipoResposta.class);
    }

    public ChecklistTipoRespostaDao(ConnectionSource connectionSource, Class<ChecklistTipoResposta> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<ChecklistTipoResposta> buscarRespostasPorChecklist(UUID idChecklist) {
        try {
            QueryBuilder<ChecklistTipoResposta, UUID> queryBuilder = queryBuilder();
            queryBuilder.where()
                    .eq("idChecklist", idChecklist)
                    .and()
                    .isNull("excluidoEm");
            return queryBuilder.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return new ArrayList<>();
        }
    }
}
