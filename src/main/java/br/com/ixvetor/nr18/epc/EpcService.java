/*
 * Keeps the local record table in step with the server and performs local soft deletes. atualizar
 * downloads the selected project's employer records from the last saved sync timestamp. It writes
 * them in one batch that does not overwrite rows still holding unsent local edits, then saves the
 * new timestamp. excluir marks a record as deleted and pending export instead of removing its row,
 * so the guard in atualizar keeps the row until it has been exported.
 */
package br.com.ixvetor.nr18.epc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EpcService {

    private Activity activity;

    public EpcService(Activity activity) {
        this.activity = activity;
    }

    public void atualizar() {
        if (!Conectividade.isConnected()) {
            return;
        }

        if (Moblean.getIdProjetoSelecionado() == null) {
            return;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // 0 when no sync has completed yet, which requests a full update.
        long versao = sp.getLong(Preferencias.getParametroVersaoEpcProjeto(), 0);
        // Captured before the request is sent; this is the value saved once the response has been
        // stored.
        final long novaVersao = System.currentTimeMillis();

        // Uma nova chamada em menos de 10 segundos força a atualização completa
        if (novaVersao - versao < 10000) {
            Log.i(Moblean.PACOTE_MOBLEAN, "Atualização forçada de EPCs");
            // Example: a saved version of 1,000,000 and a current time of 1,005,000 differ by
            // 5,000 ms, so version 0 is sent.
            versao = 0;
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "EpcService:atualizar: versao" + versao);

        BaseAPI.getClient().create(EpcAPI.class).getEpcs(Moblean.getProjetoSelecionado().getIdCliente(), versao).enqueue(new Callback<List<Epc>>() {

            @Override
            public void onResponse(Call<List<Epc>> call, Response<List<Epc>> response) {
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                    return;
                }

                final List<Epc> epcs = response.body();

                // An empty or missing body leaves the saved version untouched, so the next call
                // sends the same version again.
                if (epcs == null || epcs.isEmpty()) {
                    return;
                }

                try {
                    final Dao<Epc, UUID> dao = getDao();

                    Log.i(Moblean.PACOTE_MOBLEAN, "EpcService:onResponse: " + "iniciou save EPC");

                    // Any exception from a lookup or write inside the batch skips the version
                    // update below and is reported through handleOnFailure.
                    dao.callBatchTasks(new Callable<Void>() {
                        public Void call() throws Exception {
                            for (Epc epc : epcs) {
                                Epc existente = dao.queryForId(epc.getId());

                                // Não sobrescreve alterações locais ainda não exportadas
                                if (existente == null || existente.isExportado()) {
                                    dao.createOrUpdate(epc);
                                }
                            }

                            return null;
                        }
                    });

                    // Saved only after the batch completes, so a failed write is tried again on
                    // the next call.
                    sp.edit().putLong(Preferencias.getParametroVersaoEpcProjeto(), novaVersao).apply();
                    Log.i(Moblean.PACOTE_MOBLEAN, "EpcService:onResponse: " + epcs.size());
                } catch (Exception e) {
                    BaseAPI.handleOnFailure(activity, e);
                }
            }

            @Override
            public void onFailure(Call<List<Epc>> call, Throwable t) {
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }

    public boolean excluir(Epc epc) {
        try {
            // The row is kept with a deletion time, a new version and exportado false, so listar
            // hides it and atualizar does not overwrite it.
            epc.setExcluidoEm(new Date());
            epc.setVersao(System.currentTimeMillis());
            epc.setExportado(false);
            getDao().update(epc);
            return true;
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Looked up on each call from the shared helper's connection source.
     */
    private Dao<Epc, UUID> getDao() throws SQLException {
        return DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epc.class);
    }

}
