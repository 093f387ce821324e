/*
 * Checks whether the logged-in user holds given permission codes by counting matching
 * UsuarioPermissao rows in the local ORMLite database. The two "WithoutAlert" methods build the
 * same query, filtered by the user's id and an IN list of the codes, and differ only in how they
 * read the count. The "WithAlert" methods delegate to them and show a message on the activity when
 * the answer is no. Exceptions are logged and turn into false, so callers see a denial rather than
 * an exception.
 */
package br.com.ixvetor.nr18.permissao;

import android.app.Activity;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.UsuarioPermissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Arrays;

public class PermissaoService {

    public static boolean userHasAllWithAlert(final Activity activity, final Integer... permissoes) {
        try {
            boolean usuarioAutorizado = userHasAllWithoutAlert(permissoes);
            if (!usuarioAutorizado) {
                // The denial message lists the requested codes, for example "[3, 7]".
                Funcoes.mostrarMensagem(activity, String.format("Funcionalidade indisponível para o seu usuário %s", Arrays.toString(permissoes)));
            }
            return usuarioAutorizado;
        } catch (Exception e) {
            Funcoes.mostrarMensagem(activity, e.getMessage());
            Crashlytics.logException(e);
        }
        return false;
    }

    public static boolean userHasAllWithoutAlert(final Integer... permissoes) {
        try {
            QueryBuilder<UsuarioPermissao, ?> queryUsuarioPermissao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), UsuarioPermissao.class).queryBuilder();
            queryUsuarioPermissao.where().
                    eq("idUsuario", Moblean.getUsuarioLogado().getId()).
                    and().
                    in("codigoPermissao", permissoes);

            // All-of check: the number of matching rows must equal the number of codes passed. For
            // example, codes 3 and 7 pass only when two rows match. A code passed twice, or one
            // code stored in two rows for the user, shifts this comparison.
            return queryUsuarioPermissao.countOf() == permissoes.length;
        } catch (Exception e) {
            // Any exception here, including one raised while reading the logged-in user or
            // building the query, is logged and reported as not authorized.
            Crashlytics.logException(e);
        }
        return false;
    }

    public static boolean userHasAnyWithAlert(final Activity activity, final Integer... permissoes) {
        try {
            boolean usuarioAutorizado = userHasAnyWithoutAlert(permissoes);
            if (!usuarioAutorizado) {
                Funcoes.mostrarMensagem(activity, String.format("Funcionalidade indisponível para o seu usuário %s", Arrays.toString(permissoes)));
            }
            return usuarioAutorizado;
        } catch (Exception e) {
            Funcoes.mostrarMensagem(activity, e.getMessage());
            Crashlytics.logException(e);
        }
        return false;
    }

    public static boolean userHasAnyWithoutAlert(final Integer... permissoes) {
        try {
            QueryBuilder<UsuarioPermissao, ?> queryUsuarioPermissao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), UsuarioPermissao.class).queryBuilder();
            queryUsuarioPermissao.where().
                    eq("idUsuario", Moblean.getUsuarioLogado().getId()).
                    and().
                    in("codigoPermissao", permissoes);

            // Any-of check: a single matching row is enough. For example, codes 3 and 7 pass when
            // only 7 is found.
            return queryUsuarioPermissao.countOf() > 0;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return false;
    }
}
