/*
 * Adds counting and per-project queries to the ORMLite DAO for OcupacaoProjeto. Each method
 * catches SQLException, reports it through Crashlytics and returns a neutral value instead of
 * throwing: 0, an empty list or 0L. The project filter is built by joining a query on the Obra
 * table that is restricted to one id, so only records linked to that project come back.
 */
package br.com.ixvetor.nr18.mte;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OcupacaoProjetoDao extends BaseDaoImpl<OcupacaoProjeto, UUID> {

    //region Métodos de ação
    public int contar() {
        try {
            QueryBuilder<OcupacaoProjeto, UUID> q = queryBuilder();
            // Uses a raw count(id) select. queryRawFirst yields the first row as strings, which is
            // why the value is parsed below.
            q.selectRaw("count(id)");

            String[] results = q.queryRawFirst();
            // With no row or a null column, the method falls through and returns 0.
            if (results != null && results[0] != null) {
                return Integer.parseInt(results[0]);
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return 0;
    }
    //endregion

    //region Métodos de consulta
    public List<OcupacaoProjeto> listarParaExportacao() {
        List<OcupacaoProjeto> list = new ArrayList<>();
        // The project comes from the current global selection rather than from a parameter.
        UUID idObra = Moblean.getIdProjetoSelecionado();
        try {
            QueryBuilder<OcupacaoProjeto, UUID> query = queryBuilder();
            // Only records not yet marked as exported are selected. The join below further limits
            // them to the selected project.
            query.where().eq(OcupacaoProjeto.COLUNA_EXPORTADO, false);

            QueryBuilder<Obra, UUID> queryBuilderProjetos = DaoManager.<com.j256.ormlite.dao.Dao<Obra, UUID>, Obra>createDao(getConnectionSource(), Obra.class).queryBuilder();
            queryBuilderProjetos.where().idEq(idObra);
            query.join(queryBuilderProjetos);

            list = query.query();

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return list;
    }

    public Long ultimaVersao(UUID idObra) {
        Long versao = 0L;
        try {

            QueryBuilder<OcupacaoProjeto, UUID> query = queryBuilder();

            QueryBuilder<Obra, UUID> queryBuilderProjetos = DaoManager.<com.j256.ormlite.dao.Dao<Obra, UUID>, Obra>createDao(getConnectionSource(), Obra.class).queryBuilder();
            queryBuilderProjetos.where().idEq(idObra);
            query.join(queryBuilderProjetos);
            // MAX(versao) returns one row holding null when the project has no records. That
            // leaves versao at 0L.
            query.selectRaw("MAX(versao)");

            String[] results = query.queryRawFirst();
            if (results != null && results[0] != null) {
                versao = Long.parseLong(results[0]);
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return versao;
    }
    //endregion

    //region Construtor
    public OcupacaoProjetoDao(ConnectionSource connectionSource, Class<OcupacaoProjeto> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    //endregion

}
