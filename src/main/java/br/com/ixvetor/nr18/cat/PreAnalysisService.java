/*
 * Runs the text search for pre-analysis items: ORMLite joins AcidentePreAnaliseItem with Checklist
 * and keeps the given accident's items whose checklist description matches the filter, ordered by
 * the checklist's idNr.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PreAnalysisService {

    /**
     * Método utilizado para expor a lista de itens de pré análises connforme idAcidente fornecido e um
     * filtro
     */
    public List<AcidentePreAnaliseItem> listPreAnalysisItems(UUID idAcidente, String filtro) {
        // Returned only when a database error occurs, so that path gives callers an empty list,
        // never null.
        ArrayList results = new ArrayList();

        try {
            Dao<Checklist, UUID> daoChecklist = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            Dao<AcidentePreAnaliseItem, UUID> daoAcidentePreAnaliseItem =
                    DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidentePreAnaliseItem.class);

            QueryBuilder<Checklist, UUID> queryBuilderChecklist = daoChecklist.queryBuilder();
            // The LIKE pattern comes from FuncoesString.argContains applied to the filter text.
            queryBuilderChecklist.where().like("descricao", FuncoesString.argContains(filtro));
            queryBuilderChecklist.orderBy("idNr", true);

            QueryBuilder<AcidentePreAnaliseItem, UUID> qb = daoAcidentePreAnaliseItem.queryBuilder();

            // The join applies the checklist conditions, so the result holds only items of
            // idAcidente whose checklist description matches.
            return qb.join(queryBuilderChecklist).where().eq("idAcidente", idAcidente).query();

        } catch (SQLException e) {
            Crashlytics.logException(e);
            return results;
        }
    }

}
