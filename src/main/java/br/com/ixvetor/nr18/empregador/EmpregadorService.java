/*
 * Reads and deletes Cliente rows through ORMLite DAOs built on the shared BaseHelper connection
 * source. Listing puts the logged-in Cliente first. It then appends the Clientes found by a name
 * filter and joined to that logged-in record. Deletion removes a whole list in one call. Every
 * SQLException is logged to Crashlytics and swallowed, so callers get no exception, only no effect
 * or an empty list.
 */
package br.com.ixvetor.nr18.empregador;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Cliente;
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

public class EmpregadorService {

    /**
     * Deletes every given Cliente in one DAO call; on SQLException nothing is reported back to the
     * caller.
     */
    public void excluirLista(List<Cliente> empregadores){
        try{
            Dao<Cliente, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class);
             dao.delete(empregadores);
        }catch (SQLException e){
            Crashlytics.logException(e);
        }
    }

    public List<Cliente> listar(){
        return listar("");
    }

    /**
     * Builds the result in order: first the logged-in Cliente, only if its excluidoEm is null.
     * Then come the non-excluded Clientes whose nome is LIKE FuncoesString.argStartsWith(nome),
     * restricted by a join to the logged-in query aliased "cp".
     */
    public List<Cliente> listar(String nome){
        try{
            Dao<Cliente, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class);
            Dao<Cliente, UUID> clienteLogadoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class);

            QueryBuilder<Cliente, UUID> queryBuilder = dao.queryBuilder();
            queryBuilder.where().isNull("excluidoEm")
                    .and()
                    .like("nome", FuncoesString.argStartsWith(nome));


            QueryBuilder<Cliente, UUID> clienteLogadoQueryBuilder = clienteLogadoDao.queryBuilder();
            clienteLogadoQueryBuilder.setAlias("cp");
            clienteLogadoQueryBuilder.where().idEq(Moblean.getClienteLogado().getId())
                    .and()
                    .isNull("excluidoEm");


            List<Cliente> empregadores = clienteLogadoQueryBuilder.query();
            empregadores.addAll(queryBuilder.join(clienteLogadoQueryBuilder).query());
            return empregadores;
        }catch (SQLException e){
            Crashlytics.logException(e);
        }
        // Reached only after an SQLException, and returns a fresh empty list.
        return new ArrayList<>();
    }
}
