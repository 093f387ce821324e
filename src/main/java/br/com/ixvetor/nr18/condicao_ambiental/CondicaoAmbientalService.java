/*
 * Queries the environmental conditions of the selected project and fills each one's summary with
 * counts and joined names. listarComContadores loads the project's active conditions and passes
 * each one to localizarContadores. That method reloads the condition by id with its workers, its
 * risk factors and their EPC and EPI links. carregarRiscos and carregarFuncoes then read those
 * collections into the summary. queryBuilderParaExportacao builds the query for conditions not yet
 * exported, and the count and list export methods share it, so both see the same rows.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.text.TextUtils;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CondicaoAmbientalService {

    /**
     * carregada is the loaded copy and destino is the object whose summary is filled. The result
     * is a list of distinct occupation descriptions in first-seen order. Example: occupations
     * A(1), B(2), A(1) give "A, B".
     */
    private void carregarFuncoes(CondicaoAmbiental carregada, CondicaoAmbiental destino) {
        Map<Object, String> trabalhadoresUnicos = new LinkedHashMap<>();
        List<String> trabalhadores = new ArrayList();

        // The summary text is reset first, so a condition with no workers ends with an empty
        // functions text rather than an old value.
        destino.getResumo().setFuncoes("");

        if (carregada.getCondicaoAmbientalTrabalhadores() == null) {
            return;
        }

        // The closeable iterator is closed in the finally block below. A failure while closing is
        // only logged, so it does not hide the result.
        CloseableIterator<CondicaoAmbientalTrabalhador> iterator = carregada.getCondicaoAmbientalTrabalhadores().closeableIterator();
        try {
            while (iterator.hasNext()) {
                CondicaoAmbientalTrabalhador ambTrabalhador = iterator.next();
                if (ambTrabalhador.getTrabalhador() == null) {
                    continue;
                }
                if (ambTrabalhador.getTrabalhador().getOcupacaoProjeto() == null) {
                    continue;
                }

                // put returns null only for an occupation id not yet in the map, so each
                // description is added once, at its first appearance.
                if (trabalhadoresUnicos.put(ambTrabalhador.getTrabalhador().getOcupacaoProjeto().getId(), ambTrabalhador.getTrabalhador().getOcupacaoProjeto().getDescricao()) == null) {
                    trabalhadores.add(ambTrabalhador.getTrabalhador().getOcupacaoProjeto().getDescricao());
                }
            }
        } finally {
            try {
                iterator.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        destino.getResumo().setFuncoes(TextUtils.join(", ", trabalhadores));
    }

    private void carregarRiscos(CondicaoAmbiental carregada, CondicaoAmbiental destino) {
        Map<Object, String> riscosUnicos = new LinkedHashMap<>();
        List<String> riscos = new ArrayList();

        // Counts and text are reset before the null check. A condition with no risk factors
        // therefore ends with zero EPCs, zero EPIs and an empty risks text.
        destino.getResumo().setRiscos("");
        destino.getResumo().setQtdeEpc(0);
        destino.getResumo().setQtdeEpi(0);

        if (carregada.getCondicaoAmbientalFatoresRisco() == null) {
            return;
        }

        CloseableIterator<CondicaoAmbientalFatorRisco> iterator = carregada.getCondicaoAmbientalFatoresRisco().closeableIterator();
        try {
            while (iterator.hasNext()) {
                CondicaoAmbientalFatorRisco ambRisco = iterator.next();
                // EPC and EPI counts are added before the check on the factor, so the links of a
                // risk without a factor still count. For example, risks with 1 and 2 EPCs give
                // qtdeEpc 3.
                destino.getResumo().setQtdeEpc(destino.getResumo().getQtdeEpc() + ambRisco.getEpcs().size());
                destino.getResumo().setQtdeEpi(destino.getResumo().getQtdeEpi() + ambRisco.getEpis().size());
                if (ambRisco.getFatorRisco() == null) {
                    continue;
                }
                // A factor id seen before keeps its first name, so each factor appears once in
                // first-seen order. For example, factors A, B, A give "A, B".
                if (riscosUnicos.put(ambRisco.getFatorRisco().getId(), ambRisco.getFatorRisco().getNome()) == null) {
                    riscos.add(ambRisco.getFatorRisco().getNome());
                }
            }
        } finally {
            try {
                iterator.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        destino.getResumo().setRiscos(TextUtils.join(", ", riscos));
    }

    public float contarParaExportacao() throws SQLException {
        // The long row count is widened to float on return.
        return queryBuilderParaExportacao().countOf();
    }

    public List<CondicaoAmbiental> listarComContadores(String filtro) throws SQLException {
        List<CondicaoAmbiental> lista = new ArrayList<>();
        // With no project selected, the result is an empty list and no query runs.
        if (Moblean.getIdProjetoSelecionado() == null) {
            return lista;
        }
        Dao<CondicaoAmbiental, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class);
        Dao<Obra, UUID> daoObra = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
        QueryBuilder<CondicaoAmbiental, UUID> builder = dao.queryBuilder();
        Where where = builder.where();
        where.eq("ativo", Boolean.TRUE);
        QueryBuilder<Obra, UUID> builderObra = daoObra.queryBuilder();
        // Joining Obra, filtered by the selected project's id, keeps only the conditions linked to
        // that project.
        builderObra.where().idEq(Moblean.getIdProjetoSelecionado());
        builder.join(builderObra);
        lista = builder.query();

        // Each condition triggers its own joined query for the counters, so the cost grows with
        // the length of the list.
        for (CondicaoAmbiental condicaoAmbiental : lista) {
            localizarContadores(condicaoAmbiental);
        }
        return lista;
    }

    public CondicaoAmbiental localizar(UUID id) throws SQLException {
        Dao<CondicaoAmbiental, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class);
        return dao.queryForId(id);
    }

    /**
     * destino is the object that gets the summary. It is reloaded by id with left joins, so
     * conditions with no workers or risks are still found. SQL errors are only logged and leave
     * the summary partly filled.
     */
    public void localizarContadores(CondicaoAmbiental destino) {
        try {
            Dao<CondicaoAmbiental, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class);
            QueryBuilder<CondicaoAmbiental, UUID> builder = dao.queryBuilder();
            builder.where().idEq(destino.getId());
            QueryBuilder<CondicaoAmbientalTrabalhador, ?> builderTrabalhador = DaoManager.createDao(dao.getConnectionSource(), CondicaoAmbientalTrabalhador.class).queryBuilder();
            builder.leftJoin(builderTrabalhador);
            QueryBuilder<CondicaoAmbientalFatorRisco, ?> builderRisco = DaoManager.createDao(dao.getConnectionSource(), CondicaoAmbientalFatorRisco.class).queryBuilder();
            QueryBuilder<CondicaoAmbientalFatorRiscoEpc, ?> builderEpc = DaoManager.createDao(dao.getConnectionSource(), CondicaoAmbientalFatorRiscoEpc.class).queryBuilder();
            // The EPC and EPI links are joined to the risk-factor query, which is in turn joined
            // to the condition. The lookup therefore joins all five tables in one statement.
            builderRisco.leftJoin(builderEpc);
            QueryBuilder<CondicaoAmbientalFatorRiscoEpi, ?> builderEpi = DaoManager.createDao(dao.getConnectionSource(), CondicaoAmbientalFatorRiscoEpi.class).queryBuilder();
            builderRisco.leftJoin(builderEpi);
            builder.leftJoin(builderRisco);
            CondicaoAmbiental carregada = builder.queryForFirst();
            // The worker count is read from the reloaded copy; destino only receives the summary
            // values.
            destino.getResumo().setQtdeTrabalhador(carregada.getCondicaoAmbientalTrabalhadores().size());
            carregarRiscos(carregada, destino);
            carregarFuncoes(carregada, destino);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    public QueryBuilder<CondicaoAmbiental, UUID> queryBuilderParaExportacao() throws SQLException {
        Dao<CondicaoAmbiental, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class);
        Dao<Obra, UUID> daoObra = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
        QueryBuilder<CondicaoAmbiental, UUID> builder = dao.queryBuilder();
        // Only rows with exportado false are returned, limited to the selected project through the
        // Obra join below.
        Where where = builder.where();
        where.eq("exportado", Boolean.FALSE);
        QueryBuilder<Obra, UUID> builderObra = daoObra.queryBuilder();
        builderObra.where().idEq(Moblean.getIdProjetoSelecionado());
        builder.join(builderObra);
        return builder;
    }

    public List<CondicaoAmbiental> listarParaExportacao() throws SQLException {
        return queryBuilderParaExportacao().query();
    }
}
