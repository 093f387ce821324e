/*
 * ORMLite DAO for Epi that answers counts and the highest stored version using raw SELECTs read
 * from the first result row. Each method returns 0 when there is no row or value, or when the
 * query fails, and logs any SQLException to Crashlytics. contarAtivos can narrow its count to PPEs
 * linked to the selected project's employer, depending on a client preference.
 */
package br.com.ixvetor.nr18.epi;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class EpiDao extends BaseDaoImpl<Epi, Long> {

    public EpiDao(ConnectionSource connectionSource, Class<Epi> dataClass) throws SQLException {

        super(connectionSource, dataClass);
    }

    /**
     * Counts rows whatever their ativo value. For example, 37 rows return the string "37", which
     * is parsed to 37.
     */
    public int contar() {

        try {
            QueryBuilder<Epi, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("count(" + Epi.COLUNA_ID + ")");
            String[] first = queryBuilder.queryRawFirst();

            if (first != null) {
                String value = first[0];
                if (value != null) {
                    return Integer.parseInt(value);
                }
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return 0;
    }

    public int contarAtivos() {

        try {
            QueryBuilder<Epi, Long> queryBuilder = queryBuilder();
            final Where<Epi, Long> where = queryBuilder.where();
            where.eq(Epi.COLUNA_ATIVO, Boolean.TRUE);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
            // Reads the key built by Preferencias.getParametroCliente for LIMITAR_ACESSO_EPI. When
            // the key is unset it counts to false, and all active PPEs are counted.
            boolean habilitarEpiEmpregador = preferences.getBoolean(Preferencias.getParametroCliente(ClienteParametro.LIMITAR_ACESSO_EPI), false);
            if (habilitarEpiEmpregador) {
                // only count EPIs registered for the selected project's employer
                EpiEmpregadorDao epiEmpregadorDao = DaoManager.createDao(getConnectionSource(), EpiEmpregador.class);
                Dao<Cliente, UUID> clienteDao = DaoManager.createDao(getConnectionSource(), Cliente.class);

                QueryBuilder<EpiEmpregador, UUID> epiEmpregadorQueryBuilder = epiEmpregadorDao.queryBuilder();
                QueryBuilder<Cliente, UUID> clienteBuilder = clienteDao.queryBuilder();

                Where<EpiEmpregador, UUID> whereEpiEmpregador = epiEmpregadorQueryBuilder.where();
                whereEpiEmpregador.isNull(EpiEmpregador.COLUNA_EXCLUIDO_EM);

                Where<Cliente, UUID> whereEmpregador = clienteBuilder.where();
                whereEmpregador.idEq(Moblean.getProjetoSelecionado().getIdCliente());

                queryBuilder.join(epiEmpregadorQueryBuilder.join(clienteBuilder));

            }

            // The column is qualified with the table name because the join brings in
            // epi_empregador's own id column.
            queryBuilder.selectRaw("count(epi.id)");
            String[] first = queryBuilder.queryRawFirst();
            if (first != null) {
                String value = first[0];
                if (value != null) {
                    return Integer.parseInt(value);
                }
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return 0;
    }

    /**
     * MAX(versao) is null on an empty table, which leaves the 0L default. With stored versions 100
     * and 250 the result is 250.
     */
    public Long ultimaVersao() {

        Long versao = 0L;
        try {
            QueryBuilder<Epi, Long> queryBuilder = queryBuilder();
            queryBuilder.selectRaw("MAX(versao)");
            String[] first = queryBuilder.queryRawFirst();

            if (first != null) {
                String value = first[0];
                if (value != null) {
                    versao = Long.parseLong(value);
                }
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return versao;
    }
}
