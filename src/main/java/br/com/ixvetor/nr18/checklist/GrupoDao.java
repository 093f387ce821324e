/*
 * Custom ORMLite DAO for Grupo, registered through daoClass on the entity, so DaoManager returns
 * it cast as GrupoDao. contar counts the groups whose norma is linked to the main client.
 * ultimaVersao finds the highest versao among groups visible to the logged-in or main client,
 * which the importer uses as its starting version. On SQLException both log the error and return
 * 0.
 */
package br.com.ixvetor.nr18.checklist;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Norma;
import br.com.ixvetor.nr18.norma.NormaCliente;
import br.com.ixvetor.nr18.norma.NormaDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class GrupoDao extends BaseDaoImpl<Grupo, UUID> {

    /**
     * ORMLite joins are inner joins, so only groups whose norma has a norma_cliente row for the
     * main client are counted.
     */
    public long contar() {
        try {
            NormaDao normaDao = DaoManager.createDao(getConnectionSource(), Norma.class);
            Dao<NormaCliente, UUID> normaClienteDao = DaoManager.createDao(getConnectionSource(), NormaCliente.class);
            QueryBuilder<Grupo, UUID> grupoQueryBuilder = queryBuilder();
            QueryBuilder normaQueryBuilder = normaDao.queryBuilder();
            QueryBuilder<NormaCliente, UUID> normaClienteQueryBuilder = normaClienteDao.queryBuilder();
            normaClienteQueryBuilder.where().eq("idCliente", Moblean.getClientePrincipal().getId());
            normaQueryBuilder.join(normaClienteQueryBuilder);
            grupoQueryBuilder.join(normaQueryBuilder);
            return grupoQueryBuilder.countOf();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return 0L;
    }

    public Long ultimaVersao() {
        Long ultimaVersao = 0L;
        try {
            // System normas always count; other normas count only when the left join finds a link
            // to either client, because the OR keeps rows with a non-null idCliente.
            StringBuilder sql = new StringBuilder("select max(g.versao)");
            sql.append(" from grupo g");
            sql.append(" inner join norma n on n.id = g.idNorma");
            sql.append(" left join norma_cliente nc on n.id = nc.idNorma and nc.idCliente in (:idCliente, :idClientePrincipal)");
            sql.append(" where n.tipo = 'sistema'");
            sql.append(" or nc.idCliente is not null");
            // The two arguments are the logged-in client's id and the main client's id, as
            // strings.
            GenericRawResults<String[]> results = queryRaw(sql.toString(), Funcoes.getStringUUID(Moblean.getClienteLogado().getId()), Funcoes.getStringUUID(Moblean.getClientePrincipal().getId()));
            String[] firstResult = results.getFirstResult();
            // MAX over no rows gives a single null value, which leaves the result at 0, so the
            // importer then downloads everything.
            if (firstResult != null && firstResult[0] != null) {
                ultimaVersao = Long.parseLong(firstResult[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return ultimaVersao;
    }

    public GrupoDao(ConnectionSource connectionSource, Class<Grupo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
