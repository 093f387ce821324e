/*
 * Wraps LoginAPI and builds a fresh Retrofit service for each request. Registration runs
 * asynchronously: it gives the user a new UUID, enqueues the POST and reports progress and outcome
 * through the ITransferencia status callback. On a successful response it stores the returned user
 * and its permissions in the local database. SSO lookup and login block on the calling thread and
 * turn HTTP or I/O failures into plain Exceptions that carry a readable message.
 */
package br.com.ixvetor.nr18.login;

import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.UsuarioPermissaoDao;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.UuidGenerator;

import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginService {

    /**
     * The enqueued Call is returned so the caller can cancel it. The EXECUTANDO status is written
     * before the request is sent, and the callback then writes either FALHA or SUCESSO.
     */
    public Call<Usuario> cadastrarUsuario(final ITransferencia iTransferencia, Usuario usuario) {

        iTransferencia.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.EXECUTANDO, "Enviando usuário");

        LoginAPI service = BaseAPI.getClient(null).create(LoginAPI.class);

        // The id is generated locally before sending and overwrites any id already set on the
        // passed user.
        usuario.setId(UuidGenerator.getInstance().generate());

        Call<Usuario> call = service.cadastro(usuario);

        call.enqueue(new Callback<Usuario>() {
            @Override
            public void onFailure(Call<Usuario> chamada, Throwable e) {
                String mensagemErro = BaseAPI.handleOnFailure(iTransferencia.getActivity(), e);
                iTransferencia.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.FALHA, mensagemErro);
            }

            @Override
            public void onResponse(Call<Usuario> chamada, Response<Usuario> response) {
                if (!response.isSuccessful()) {
                    String mensagem = BaseAPI.handleGenericResponse(iTransferencia.getActivity(), response);
                    iTransferencia.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.FALHA, mensagem);
                    return;
                }
                // The server's body shadows the parameter. A null body skips local persistence but
                // still reports success below.
                Usuario usuario = response.body();
                if (usuario != null) {
                    UsuarioPermissaoDao dao = new UsuarioPermissaoDao();
                    usuario.atualizarUsuarioPermissao();
                    // Old permissions are removed before the user row is created or updated and
                    // the new set is inserted. A SQLException is only logged, and success is still
                    // reported afterwards.
                    try {
                        dao.removerPermissoes(usuario.getId());
                        DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class).createOrUpdate(usuario);
                        dao.inserirPermissoes(usuario.getPermissoes());
                    } catch (SQLException e) {
                        Crashlytics.logException(e);
                    }
                }
                iTransferencia.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.SUCESSO, "Sucesso ao cadastrar");
            }
        });
        return call;
    }

    /**
     * Blocks on call.execute(), so callers must run it off the UI thread. The key goes through
     * Funcoes.encryptUrlParam before it becomes the path segment.
     */
    public String localizarSSO(String chave) throws Exception {
        LoginAPI service = BaseAPI.getClient(null).create(LoginAPI.class);
        Call<String> call = service.localizarSSO(Funcoes.encryptUrlParam(chave));
        try {
            Response<String> response = call.execute();
            // A non-2xx response becomes an Exception whose message comes from
            // handleGenericResponse. I/O errors are logged to Crashlytics and rethrown the same
            // way, with a null context because no activity is available here.
            if (!response.isSuccessful()) {
                String mensagem = BaseAPI.handleGenericResponse(null, response);
                throw new Exception(mensagem);
            }
            return response.body();
        } catch (IOException e) {
            Crashlytics.logException(e);
            String mensagem = BaseAPI.handleOnFailure(null, e);
            throw new Exception(mensagem);
        }
    }

    /**
     * Sends the login POST with no body and blocks until it answers. A non-2xx response throws
     * with the raw error body text as its message. I/O errors are converted through
     * handleOnFailure without being logged.
     */
    public Usuario login() throws Exception {
        try {
            LoginAPI service = BaseAPI.getClient(null).create(LoginAPI.class);
            Call<Usuario> call = service.login();
            Response<Usuario> response = call.execute();
            if (!response.isSuccessful()) {
                throw new Exception(response.errorBody().string());
            }
            return response.body();
        } catch (IOException e) {
            String mensagem = BaseAPI.handleOnFailure(null, e);
            throw new Exception(mensagem);
        }
    }
}
