/*
 * Stores and queries user permission rows through an ORMLite Dao created once per instance from
 * BaseHelper's connection source. Every operation catches SQLException and hands it to
 * Crashlytics.logException instead of propagating it. On failure, callers therefore see an empty
 * result or no effect at all.
 */
package br.com.ixvetor.nr18.dao;

import br.com.ixvetor.nr18.bean.UsuarioPermissao;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class UsuarioPermissaoDao {

    private Dao<UsuarioPermissao, UUID> dao;

    public UsuarioPermissaoDao(){
        try {
            // A failure here is only logged and not rethrown, so the object is still constructed
            // with dao left unassigned.
            dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), UsuarioPermissao.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    public void inserirPermissoes(Collection<UsuarioPermissao> usuarioPermissoes) {
        if (usuarioPermissoes == null) {
            return;
        }
        try {
            // All rows are passed to ORMLite in one create call; no duplicate check happens here.
            dao.create(usuarioPermissoes);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    public List<UsuarioPermissao> listarPorUsuario(UUID idUsuario) throws SQLException {

        List<UsuarioPermissao> lista = new ArrayList<>();
        // A null id returns null, unlike the empty list returned when nothing matches or the query
        // fails.
        if (idUsuario == null) {
            return null;
        }
        try {
            QueryBuilder<UsuarioPermissao, UUID> queryBuilder =
                    dao.queryBuilder();
            Where<UsuarioPermissao, UUID> where = queryBuilder.where();
            where.eq("idUsuario", idUsuario);
            lista = queryBuilder.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return lista;
    }

    public void removerPermissoes(UUID idUsuario) {
        if (idUsuario == null) {
            return;
        }
        try {
            // Removes every permission row of the user in a single DELETE filtered on idUsuario.
            DeleteBuilder<UsuarioPermissao, UUID> deleteBuilder = dao.deleteBuilder();
            Where<UsuarioPermissao, UUID> where = deleteBuilder.where();
            where.eq("idUsuario", idUsuario);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

}
