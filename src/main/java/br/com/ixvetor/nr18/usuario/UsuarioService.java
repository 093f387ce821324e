/*
 * Keeps user records in step between the remote user API and the local ORMLite database. Remote
 * calls are built from BaseAPI's client. Most of them run asynchronously and report progress
 * through ITransferencia.escreverStatus or through ApiInterface callbacks, while excluirConta
 * blocks and throws instead. updateUsers pages through the server list by calling itself from its
 * own callback, keeping the page count in the instance field and storing a timestamp through
 * updateUserVersion once paging ends. Local queries log SQLException to Crashlytics and return
 * null or an empty list.
 */
package br.com.ixvetor.nr18.usuario;

import static br.com.ixvetor.nr18.activity.Moblean.PACOTE_MOBLEAN;
import static br.com.ixvetor.socket.StatusOperacao.EXECUTANDO;
import static br.com.ixvetor.socket.StatusOperacao.FALHA;
import static br.com.ixvetor.socket.StatusOperacao.SUCESSO;
import static br.com.ixvetor.socket.TipoOperacao.EXPORTAR;
import static br.com.ixvetor.socket.TipoOperacao.IMPORTAR;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.bean.UsuarioProjeto;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.UsuarioPermissaoDao;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.socket.Importacao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.Preferencias;

import com.google.common.base.Strings;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UsuarioService {

	/**
	 * Holds the total page count from the most recent updateUsers response and is compared with
	 * the next page index. It is shared by every call made on this instance.
	 */
	public int totalPages;

    /**
     * Fetches the user by id from the server and rebuilds its local permissions from that copy.
     * Stored permissions for the id are removed, atualizarUsuarioPermissao runs on the fetched
     * user, and then its permissions are inserted. The result arrives asynchronously as an
     * EXPORTAR status.
     */
    public void atualizarPermissao(ITransferencia iTransferencia, Usuario usuario) {

        iTransferencia.escreverStatus(EXPORTAR, EXECUTANDO, "Enviando usuário para atualizar permissão");
        Log.i(PACOTE_MOBLEAN, "UsuarioService:atualizar permissoes no login: " );
        BaseAPI.getClient().create(UsuarioAPI.class)
                .localizar(usuario.getId()).enqueue(new Callback<Usuario>() {
            @Override
            public void onResponse(Call<Usuario> call, Response<Usuario> response) {
                if ( !response.isSuccessful() ) {
                    BaseAPI.handleGenericResponse(iTransferencia.getActivity(), response);
                    iTransferencia.escreverStatus(EXPORTAR, FALHA, "Erro ao encontrar o usuário");
                } else {
                    // This shadows the usuario parameter, so permissions come from the server's
                    // copy, not the one passed in.
                    Usuario usuario = response.body();
                    // A successful response with no body still reports SUCCESS without touching
                    // any permissions.
                    if (usuario != null) {
                        UsuarioPermissaoDao usuarioPermissaoDao = new UsuarioPermissaoDao();
                        usuarioPermissaoDao.removerPermissoes(usuario.getId());
                        usuario.atualizarUsuarioPermissao();
                        usuarioPermissaoDao.inserirPermissoes(usuario.getPermissoes());
                    }
                    iTransferencia.escreverStatus(EXPORTAR, SUCESSO, "Sucesso ao atualizar");
                }
            }

            @Override
            public void onFailure(Call<Usuario> call, Throwable t) {
                BaseAPI.handleOnFailure(iTransferencia.getActivity(), t);
                iTransferencia.escreverStatus(EXPORTAR, FALHA, "Erro ao atualizar");
            }
        });
    }

    /**
     * Runs the delete request on the calling thread and waits for the answer. A non-2xx response
     * throws with BaseAPI's error message and leaves the local row unchanged. On success the local
     * user is only marked inactive, not deleted.
     */
    public void excluirConta(UUID idUsuario, String uid) throws Exception {
        retrofit2.Response<Void> response = BaseAPI.getClient().create(UsuarioAPI.class).excluirConta(idUsuario, uid).execute();
        if (!response.isSuccessful()) {
            throw new Exception(BaseAPI.getMensagemErro(response));
        }

        Dao<Usuario, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class);
        UpdateBuilder<Usuario, UUID> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("ativo", false).where().eq("id", idUsuario);
        updateBuilder.update();
    }

    /**
     * Sends the user with PUT and returns the enqueued call to the caller. Only the EXECUTANDO
     * status is written here; errors go to the BaseAPI handlers and no final status is written
     * either way.
     */
    public Call<Void> exportar(ITransferencia iTransferencia, Usuario usuario){
        iTransferencia.escreverStatus(EXPORTAR, StatusOperacao.EXECUTANDO, "Enviando usuário");
        Call<Void> call = BaseAPI.getClient().create(UsuarioAPI.class).set(usuario);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if ( !response.isSuccessful() )
                    BaseAPI.handleGenericResponse(iTransferencia.getActivity(), response);
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                BaseAPI.handleOnFailure(iTransferencia.getActivity(), t);
            }
        });
        return call;
    }

    /**
     * Returns null when id is null, when no row matches, or when the query throws.
     */
    public Usuario findById(UUID id) {
        if (id == null) return null;

        try {
            Dao<Usuario, UUID> usuarioDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class);
            return usuarioDao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Creates the user on the server first, then stores it locally, then starts an import of
     * user-project information. Nothing happens if either argument is null. When offline, a
     * message goes to onResult and no request is sent. Errors reach onError with either a
     * throwable or the failed response.
     */
    public void inserir(final ApiInterface apiInterface, final Usuario usuario) throws IOException {
        if (usuario != null && apiInterface != null) {
            if (!Conectividade.isConnected()) {
                apiInterface.onResult("Esta operação exige que você esteja conectado a internet.");
                return;
            }

            UsuarioAPI usuarioAPI = BaseAPI.getClient().create(UsuarioAPI.class);
            Call<Void> usuarioCall = usuarioAPI.inserir(usuario, "id");
            usuarioCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    if ( !response.isSuccessful() )
                        apiInterface.onError(null, response);
                    else {
                        try {
                            final Dao<Usuario, UUID> usuarioDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class);
                            // The local insert runs only after the server has accepted the user. A
                            // failure here goes to onError, but the server record stays.
                            usuarioDao.callBatchTasks((Callable<Void>) () -> {
                                usuarioDao.create(usuario);
                                return null;
                            });

                            // Importacao receives the same apiInterface, so the import's results
                            // reach the caller's callbacks.
                            ArrayList<String> informacoes = new ArrayList<>();
                            informacoes.add("tipo_informacao_usuario_projeto");
                            Importacao importarInformacao = new Importacao(apiInterface);
                            importarInformacao.setInformacoes(informacoes);
                            importarInformacao.execute();
                        } catch (Exception e) {
                            apiInterface.onError(e, null);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    apiInterface.onError(t, null);
                }
            });
        }
    }


    /**
     * Lists users whose idCliente is either the logged-in client's id or the given employer id,
     * ordered by login ascending. A logged-in client is required because its id is read
     * unconditionally. An SQL error returns an empty list, never null.
     */
    @NonNull
    public List<Usuario> listByEmployerId(UUID idEmpregador) {
        try {
            QueryBuilder<Usuario, UUID> usuarioQueryBuilder = DaoManager.<Dao<Usuario, UUID>, Usuario>createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class).queryBuilder();

            usuarioQueryBuilder.where()
                    .eq("idCliente", Moblean.getClienteLogado().getId())
                    .or()
                    .eq("idCliente", idEmpregador);

            usuarioQueryBuilder.orderBy("login", true);

            return usuarioQueryBuilder.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return Collections.emptyList();
    }

    /**
     * Lists users linked to the selected project whose excluidoEm is null, optionally filtered by
     * name, ordered by name. It returns an empty list when no project is selected, when no users
     * are linked, or on an SQL error.
     */
    @NonNull
    public List<Usuario> listByEstablishment(String findByName) {
        if (Moblean.getIdProjetoSelecionado() == null) return Collections.emptyList();

        try {
            UsuarioProjetoDao usuarioProjetoDao = new UsuarioProjetoDao();
            List<UsuarioProjeto> usuariosEstabelecimentos = usuarioProjetoDao.listarPorIdProjeto(Moblean.getIdProjetoSelecionado());

            List<UUID> usuariosIds = new ArrayList<>();
            for (UsuarioProjeto usuarioEstabelecimento : usuariosEstabelecimentos) {
                usuariosIds.add(usuarioEstabelecimento.getIdUsuario());
            }

            // Stopping here avoids building an IN clause with no values.
            if (usuariosIds.isEmpty()) return Collections.emptyList();

            QueryBuilder<br.com.ixvetor.nr18.bean.Usuario, UUID> usuariosQueryBuilder = DaoManager.<Dao<br.com.ixvetor.nr18.bean.Usuario, UUID>, br.com.ixvetor.nr18.bean.Usuario>createDao(BaseHelper.getInstance().getConnectionSource(), br.com.ixvetor.nr18.bean.Usuario.class).queryBuilder();

            Where<br.com.ixvetor.nr18.bean.Usuario, UUID> where = usuariosQueryBuilder.where();
            where.isNull("excluidoEm");
            where.and().in("id", usuariosIds);
            // A null or empty name skips the name filter. Otherwise the LIKE argument comes from
            // FuncoesString.argStartsWith.
            if (!Strings.isNullOrEmpty(findByName)) {
                where.and().like("nome", FuncoesString.argStartsWith(findByName).toString());
            }

            usuariosQueryBuilder.orderBy("nome", true);

            return usuariosQueryBuilder.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return Collections.emptyList();
    }

    /**
     * Matches the local login column against the Firebase account's email and takes the first row
     * if several match. Returns null for a null user, no match or an SQL error.
     */
    @Nullable
    public Usuario localizarPorFirebaseUser(FirebaseUser firebaseUser) {
        if ( firebaseUser == null )
            return null;

        try {
            Dao<Usuario, UUID> usuarioDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class);
            List<Usuario> usuarioList = usuarioDao.queryForEq("login", firebaseUser.getEmail());
            Usuario usuario = null;
            if ( usuarioList != null && !usuarioList.isEmpty() )
                usuario = usuarioList.get(0);

            if ( usuario != null ) {
                // Each provider entry overwrites the previous one, so the last entry wins. For
                // example, providers firebase then google.com leave providerId set to google.com.
                for (UserInfo userInfo : firebaseUser.getProviderData()) {
                    usuario.setProviderId(userInfo.getProviderId());
                }
            }
            return usuario;
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Inserts or updates by id. SQL errors propagate to the caller, unlike in the lookup methods.
     */
    public void salvar(Usuario usuario) throws SQLException {
        Dao<Usuario, UUID> usuarioDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class);
        usuarioDao.createOrUpdate(usuario);
    }

    /**
     * Stores the current time in milliseconds under the key from Preferencias.getUserVersion.
     * apply writes it asynchronously.
     */
    public void updateUserVersion() {
        PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit()
                .putLong(Preferencias.getUserVersion(), System.currentTimeMillis())
                .apply();
    }

	/**
	 * Imports users in pages of 50, sorted by versao, starting at the given zero-based page. Each
	 * page is saved in one batch, and the next page is requested only from inside this callback,
	 * so pages are fetched one after another. For example, totalPages 3 starting at 0 requests
	 * pages 0, 1 and 2, then stores the timestamp.
	 */
	public void updateUsers(ITransferencia iTransferencia, long versao, int page) {
		iTransferencia.escreverStatus(IMPORTAR, StatusOperacao.EXECUTANDO, "Importando usuários");
        Log.i(PACOTE_MOBLEAN, "UsuarioService:atualizar usuários: " );
		// The fields expression asks for every user attribute, plus the nested client with its own
		// client's id and name, and the leader's id and name.
		BaseAPI.getClient().create(UsuarioAPI.class)
                .list(versao, 50, page, "*,cliente{*,cliente{id,nome}},lider{id,nome}", "versao")
                .enqueue(new Callback<PageableResponse<Usuario>>() {
            @Override
            public void onResponse(@NonNull Call<PageableResponse<Usuario>> call, @NonNull Response<PageableResponse<Usuario>> response) {
                if ( !response.isSuccessful() ) {
                    BaseAPI.handleGenericResponse(iTransferencia.getActivity(), response);
                    iTransferencia.escreverStatus(IMPORTAR, FALHA, "Erro ao importar usuários");
                } else { 
                    PageableResponse<Usuario> usuarios = response.body();
                    // A null body gives 0 pages, which ends paging at the check below.
                    totalPages = usuarios != null ? usuarios.getTotalPages() : 0;

					final List<Usuario> usuarioList = usuarios != null && !usuarios.getContent().isEmpty() ? usuarios.getContent() : Collections.emptyList();
					if (!usuarioList.isEmpty()) {
                        try {
                            final Dao<Usuario, UUID> usuarioDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class);
                            // callBatchTasks runs all createOrUpdate calls as one batch, so
                            // existing users are updated and new ones inserted.
                            usuarioDao.callBatchTasks((Callable<Void>) () -> {
                                for (Usuario u : usuarioList) {
                                    usuarioDao.createOrUpdate(u);
                                }
                                return null;
                            });
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            // A save failure is shown to the user and ends the import; the version
                            // is not recorded, so these users are fetched again next time.
                            Funcoes.mostrarMensagem(iTransferencia.getActivity(), "Falha ao salvar usuários");
                            iTransferencia.escreverStatus(IMPORTAR, FALHA, "Erro ao importar usuários");
                            return;
                        }

					} else {
                        // An empty page stores the timestamp at once; the paging check below may
                        // still request another page or store it again.
                        updateUserVersion();
                    }

					// With totalPages 3 and page 2, 3 > 3 is false, so paging stops here and the
					// timestamp is stored.
					if ( totalPages > page + 1 )
						updateUsers(iTransferencia, versao, page + 1);
					else
						updateUserVersion();

					// SUCCESS is written for each page processed, including pages followed by
					// another request.
					iTransferencia.escreverStatus(IMPORTAR, SUCESSO, "Sucesso ao atualizar");
                }
            }

            @Override
            public void onFailure(@NonNull Call<PageableResponse<Usuario>> call, @NonNull Throwable t) {
				// A network failure stops paging without storing the timestamp.
				BaseAPI.handleOnFailure(iTransferencia.getActivity(), t);
                iTransferencia.escreverStatus(IMPORTAR, FALHA, "Erro ao atualizar");
            }
        });
	}
}
