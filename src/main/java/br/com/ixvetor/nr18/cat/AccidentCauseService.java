/*
 * Lists the causes of one accident whose checklist item is in a given group and whose description
 * matches a text, then attaches each cause's actions. An SQL error is reported to Crashlytics and
 * yields Collections.emptyList(), which callers cannot add to.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AccidentCauseService {


    public List<AcidenteCausa> listAccidentCausesWithDescription(UUID accidentId, UUID grupo, String descricao) {
        try {
            Dao<Checklist, UUID> daoChecklist = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            Dao<AcidenteCausa, UUID> daoAcidenteCausa = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteCausa.class);

            QueryBuilder<Checklist, UUID> qCheckist = daoChecklist.queryBuilder();
            QueryBuilder<AcidenteCausa, UUID> qAcidenteCausa = daoAcidenteCausa.queryBuilder();
            // The search text goes through FuncoesString.argContains before being used as the LIKE
            // pattern; group and text filter the joined checklist rows, not the causes.
            qCheckist.where().eq("idGrupo", grupo).and().like("descricao", FuncoesString.argContains(descricao));

            qAcidenteCausa.where().eq(AcidenteCausa.COLUNA_ID_ACIDENTE, accidentId);
            // ORMLite joins through the foreign idChecklist column of AcidenteCausa, keeping only
            // causes whose checklist row passes the filter above.
            qAcidenteCausa.join(qCheckist);

            List<AcidenteCausa> list = qAcidenteCausa.query();
            for (AcidenteCausa causa : list) {
                // acoes is not a column, so it is filled here with one extra query per cause.
                causa.setAcoes(new AcaoService().listarPorReferenciaEOrigem(null, null, causa.getId()));
            }
            return list;
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return Collections.emptyList();
        }
    }


}
