/*
 * Keeps the local training and DDS models in step with the server and filters the DDS code out of
 * lists. atualizarTreinamento downloads pages of changed models, one asynchronous Retrofit call at
 * a time, and each page's callback starts the next. exportar sends the rows whose exported flag is
 * false. The two share that flag: a download never overwrites a row still pending export, and an
 * export marks a row as exported only if it has not changed since it was sent. The download
 * version is kept in the default SharedPreferences and advances only when a full download ends.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Training and DDS models (table treinamento): download from the server, upload of the local
 * changes, and the removal of the DDS code from lists that are not DDS.
 */
public class TreinamentoService {

    /**
     * Rows asked for in each download request. For example, 250 changed models come as three pages
     * of 100, 100 and 50.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Code of the DDS model, compared with getCode in removeDdsCodeIfNeeded.
     */
    private static final long CODIGO_DDS = 9999L;

    private Activity activity;
    private TreinamentoDao dao;

    /**
     * If the DAO cannot be created, the error is reported and dao stays null.
     */
    public TreinamentoService(Activity activity) {
        this.activity = activity;
        try {
            this.dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Treinamento.class);
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }
    }

    /**
     * Downloads the models changed since the stored version, or all of them when forcar is true.
     * Without a connection it returns silently.
     */
    public void atualizarTreinamento(boolean forcar) {
        if (!Conectividade.isConnected()) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // A missing stored version also reads as 0, so the first run on a device asks for the same
        // rows as a forced one.
        long versao = forcar ? 0 : preferences.getLong(Preferencias.getParametroVersaoTreinamentoCliente(), 0L);
        // This progress notification is cancelled after the last page or on a network failure, and
        // it is replaced by an error message on other failures.
        mostrarNotificacao("Estamos carregando os Modelos de Treinamento de nossa base. Isso pode demorar alguns segundos", false);
        // The new version is the current time, taken before the first request and passed unchanged
        // through every page.
        atualizarTreinamento(versao, 0, System.currentTimeMillis());
    }

    /**
     * One page per request. The stored version moves to novaVersao, the time taken before the first
     * page, only after the last page was saved.
     */
    private void atualizarTreinamento(final long versao, final int pagina, final long novaVersao) {
        Log.i(Moblean.PACOTE_MOBLEAN, "TreinamentoService:atualizarTreinamento: versao " + versao);
        Call<PageableResponse<Treinamento>> call = BaseAPI.getClient().create(TreinamentoAPI.class)
                .listar(versao, PAGE_SIZE, pagina, Treinamento.CAMPOS, Treinamento.COLUNA_VERSAO);
        // enqueue returns at once, and the result arrives later in one of the two callbacks below.
        call.enqueue(new Callback<PageableResponse<Treinamento>>() {

            @Override
            public void onFailure(Call<PageableResponse<Treinamento>> call, Throwable t) {
                // The stored version is left alone, so the next call asks again from the same
                // point.
                Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_TREINAMENTO);
                BaseAPI.handleOnFailure(activity, t);
            }

            @Override
            public void onResponse(Call<PageableResponse<Treinamento>> call, Response<PageableResponse<Treinamento>> response) {
                try {
                    if (!response.isSuccessful()) {
                        BaseAPI.handleGenericResponse(activity, response);
                        // Reading the error body can throw IOException, which is handled by the
                        // catch below.
                        mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Modelos de Treinamento [%s]", response.errorBody().string()), true);
                        return;
                    }

                    final PageableResponse<Treinamento> pageableResponse = response.body();
                    final List<Treinamento> registros = pageableResponse.getContent();
                    // A null or empty page skips the save and goes straight to storing the new
                    // version.
                    if (registros != null && !registros.isEmpty()) {
                        // All writes of the page run as one ORMLite batch.
                        dao.callBatchTasks(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                for (Treinamento registro : registros) {
                                    Treinamento local = dao.queryForId(registro.getId());
                                    // Local changes not yet exported are not overwritten
                                    if (local != null && !local.isExportado()) {
                                        continue;
                                    }
                                    dao.createOrUpdate(registro);
                                }
                                return null;
                            }
                        });
                        Log.i(Moblean.PACOTE_MOBLEAN, "TreinamentoService:onResponse: " + registros.size());

                        // Pages count from 0. With totalPages 3, page 0 asks for page 1, page 1
                        // asks for page 2, and on page 2 the test 3 > 3 fails, so the version is
                        // stored.
                        if (pageableResponse.getTotalPages() > pagina + 1) {
                            atualizarTreinamento(versao, pagina + 1, novaVersao);
                            return;
                        }
                    }

                    // Reached only on the last page or on an empty page, so a failure partway
                    // through leaves the old version and the whole range is downloaded again next
                    // time.
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit()
                            .putLong(Preferencias.getParametroVersaoTreinamentoCliente(), novaVersao)
                            .apply();
                    Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_TREINAMENTO);
                } catch (SQLException e) {
                    // A database failure also leaves the version unchanged, and the error
                    // notification replaces the progress one.
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Modelos de Treinamento [SQLException:%s]", e.getSQLState()), true);
                } catch (IOException e) {
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Modelos de Treinamento [IOException:%s]", e.getMessage()), true);
                }
            }
        });
    }

    /**
     * Sends every model not yet exported in one request, and marks them exported once the server
     * accepts it. Without a connection or with nothing pending it returns silently.
     */
    public void exportar() {
        if (!Conectividade.isConnected()) {
            return;
        }
        final List<Treinamento> treinamentos;
        try {
            // A row is pending when its exported column is false. Both download and export leave
            // rows in that state when they need to.
            treinamentos = dao.queryBuilder().where().eq(Treinamento.COLUNA_EXPORTADO, false).query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return;
        }
        if (treinamentos.isEmpty()) {
            return;
        }

        // Notification id 7 is used here and in both cancel calls below, so they address the same
        // notification.
        Funcoes.mostrarNotificacaoExportacao(activity, R.string.notificacoes_atualizacao_id, "Exportando Modelos de Treinamento",
                String.format("Aguarde. Enviando %s modelos de treinamento", treinamentos.size()), false, 7);
        // All pending rows go in a single request.
        BaseAPI.getClient().create(TreinamentoAPI.class).salvar(treinamentos, Treinamento.COLUNA_ID).enqueue(new Callback<Void>() {

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Funcoes.cancelarNotificacao(activity, 7);
                BaseAPI.handleOnFailure(activity, t);
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // After a refused request nothing is marked, so every row stays pending for the
                // next export.
                if (!response.isSuccessful()) {
                    String texto = BaseAPI.handleGenericResponse(activity, response);
                    Funcoes.mostrarNotificacaoExportacao(activity, R.string.notificacoes_atualizacao_id, "Exportando Modelos de Treinamento",
                            String.format("%s. Falha ao enviar os Modelos de Treinamento", texto), true, 7);
                    return;
                }
                try {
                    // The rows in the list are the snapshot that was sent. Each one is compared
                    // with its current database row, and the snapshot is the object written back
                    // with the exported flag set.
                    dao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (Treinamento treinamento : treinamentos) {
                                Treinamento atual = dao.queryForId(treinamento.getId());
                                // Rows changed after being sent stay pending for the next export
                                if (atual == null || !dao.objectsEqual(atual, treinamento)) {
                                    continue;
                                }
                                treinamento.setExportado(true);
                                dao.update(treinamento);
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Any failure while marking rows is only logged, and the notification is still
                    // cancelled below.
                    Crashlytics.logException(e);
                }
                Funcoes.cancelarNotificacao(activity, 7);
            }
        });
    }

    /**
     * Outside DDS, the DDS code (9999) is taken out of the list, which is changed in place. In DDS
     * the list is left as it is.
     */
    public void removeDdsCodeIfNeeded(List<? extends TrainingCodeTypeListener> itens, boolean typeDds) {
        // In DDS mode, or for a null list, the method does nothing.
        if (typeDds || itens == null) {
            return;
        }
        Iterator<? extends TrainingCodeTypeListener> iterator = itens.iterator();
        while (iterator.hasNext()) {
            // The boxed constant matches only a code equal to 9999L. A null code does not match
            // and stays in the list.
            if (Long.valueOf(CODIGO_DDS).equals(iterator.next().getCode())) {
                // Removal goes through the iterator so the loop can go on, which means the list
                // passed in must support removal.
                iterator.remove();
            }
        }
    }

    /**
     * Shared by the download steps. isErro marks the failure messages, and all of them use the
     * same notification id and type.
     */
    private void mostrarNotificacao(String conteudo, boolean isErro) {
        Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, "Atualizando Modelos de Treinamento", conteudo, isErro, TipoNotificacao.ATUALIZACAO_TREINAMENTO);
    }
}
