/*
 * Manages addresses on the device: it picks unsent ones for the selected project, saves them, and
 * uploads them in two ways. It also stores the device's last known location after checking GPS and
 * permission. The Activity-based exportar enqueues one asynchronous PUT per address and marks each
 * one exported when it succeeds. The ITransferencia-based exportar runs the PUTs one after another
 * on the calling thread and reports through the transfer object. Both export paths read through
 * listarParaExportacao, which returns at most 100 rows per call.
 */
package br.com.ixvetor.nr18.cidade;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.nr18.log.Localizacao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnderecoService implements Observer<List<WorkInfo>> {

    /**
     * Created in the constructor. If creation fails, the error is logged and the field stays null.
     */
    Dao<Endereco, UUID> dao;
    /**
     * Holds the call most recently enqueued by exportar(Activity); each loop iteration overwrites
     * it.
     */
    private Call<Void> callExportar;

    private ApiInterface apiInterface = null;

    /**
     * Inserted into the location permission message to say which feature needs the location.
     */
    public static final String SOURCE_INSPECAO = "inspeção";
    public static final String SOURCE_ASSINATURA = "assinatura";

    public EnderecoService() {
        try {
            dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Endereco.class);
        } catch (SQLException erro) {
            Crashlytics.logException(erro);
        }
    }

    public void exportar(Activity activity) {
        try {
            // A listing failure throws SQLException, which the catch below hands to BaseAPI.
            List<Endereco> listaEndereco = new EnderecoService().listarParaExportacao();
            // With nothing pending, a message is shown and no request is sent.
            if (listaEndereco.isEmpty()) {
                Funcoes.mostrarMensagem(activity, R.string.nada_para_exportar);
                return;
            }

            Log.i(Moblean.PACOTE_MOBLEAN, "EnderecoListagemFragment:confirmarExportar: Iniciou exportacao registros: " + listaEndereco.size());

            EnderecoAPI api = BaseAPI.getClient().create(EnderecoAPI.class);
            for (Endereco endereco : listaEndereco) {
                // Each address gets its own call. The callbacks arrive after this method returns
                // and in no guaranteed order.
                callExportar = api.salvar(endereco.getId(), endereco);
                callExportar.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (!response.isSuccessful()) {
                            BaseAPI.handleGenericResponse(activity, response);
                            return;
                        }

                        // The flag is set only on success, and the address is then saved so later
                        // listings exclude it. On a failed request the flag stays false and the
                        // address is selected again on the next export.
                        endereco.setExportado(true);

                        EnderecoService.this.salvar(endereco);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable erro) {
                        BaseAPI.handleOnFailure(activity, erro);
                    }
                });

            }
        } catch (SQLException erro) {
            BaseAPI.handleOnFailure(activity, erro);
        }
    }

    @Override
    public void onChanged(List<WorkInfo> workInfoList) {

    }

    /**
     * Builds the query for pending uploads: addresses with exportado false, joined with Obra and
     * restricted to the selected project's id. Moblean.getProjetoSelecionado() must not be null
     * here.
     */
    public QueryBuilder<Endereco, UUID> queryBuilderParaExportacao() throws SQLException {
        Dao<Endereco, UUID> daoEndereco = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Endereco.class);
        Dao<Obra, UUID> daoProjeto = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);

        QueryBuilder<Endereco, UUID> queryBuilderEndereco = daoEndereco.queryBuilder();
        queryBuilderEndereco.where().eq(Endereco.COLUNA_EXPORTADO, false);

        QueryBuilder<Obra, UUID> queryBuilderProjeto = daoProjeto.queryBuilder();
        queryBuilderProjeto.where().idEq(Moblean.getProjetoSelecionado().getId());

        // The join links the two tables through the address's foreign idProjeto column.
        queryBuilderEndereco.join(queryBuilderProjeto);

        // With 250 pending addresses, three exports are needed to send them all, taking 100, 100
        // and 50.
        queryBuilderEndereco.limit(100L);

        return queryBuilderEndereco;
    }

    /**
     * An address with an id is inserted or replaced; one without an id is created. The method
     * returns the address's id afterwards, or null when the write throws, in which case the error
     * is logged.
     */
    public UUID salvar(Endereco endereco) {
        try {
            Dao<Endereco, UUID> dao = getDao();
            if (endereco.getId() != null) {
                dao.createOrUpdate(endereco);
            } else {
                dao.create(endereco);
            }
            return endereco.getId();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return null;
    }

    private static final String WORK_NAME = "importacao-endereco";
    private int tipoNotificacao;

    /**
     * Without fine location permission, this shows an explanation dialog, requests the permission
     * and returns without reading a location, so it has to be called again once the permission is
     * granted. With permission, it asks the fused provider for the last known location
     * asynchronously. A non-null result is saved as JSON under "localizacao" in the default shared
     * preferences, replacing the previous value.
     */
    public void ultimaLocalizacao(Activity activity, String source) {

        if (ContextCompat.checkSelfPermission(Moblean.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(R.string.titulo_permissao_localizacao);
            alertDialogBuilder.setMessage(activity.getString(R.string.mensagem_permissao_localizacao, source));
            alertDialogBuilder.setPositiveButton(R.string.ok, null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // The permission outcome is delivered to the activity's onRequestPermissionsResult
            // with request code PERMISSOES_LOCALIZACAO.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, Funcoes.PERMISSOES_LOCALIZACAO);
            return;
        }
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<android.location.Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            final Localizacao localizacao = new Localizacao();
                            localizacao.setLatitude(location.getLatitude());
                            localizacao.setLongitude(location.getLongitude());
                            localizacao.setAltitude(location.getAltitude());
                            localizacao.setTime(location.getTime());
                            // A null location leaves whatever value was stored before.
                            PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit().putString("localizacao", new Gson().toJson(localizacao)).apply();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d("MapDemoActivity", "Error trying to get last GPS location");
                Crashlytics.logException(exception);
            }
        });
    }

    /**
     * Returns true only when GPS is on, permission is missing and no rationale is required; in
     * that case it shows a dialog whose OK button requests the permission. Every other case
     * returns false. With GPS off nothing happens; with permission granted the last location is
     * fetched. With permission missing but a rationale expected, for example after one denial on
     * Android 6 or later, neither branch runs and nothing is shown.
     */
    public boolean verifyLocation(Activity activity, String source) {
        LocationManager service = (LocationManager) activity.getApplication().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (enabled) {
            // True below Android 6, or when the system reports that no rationale needs to be
            // shown.
            boolean permissionFineLocation = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !activity.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (ContextCompat.checkSelfPermission(Moblean.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && permissionFineLocation) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.titulo_permissao_localizacao);
                alertDialogBuilder.setMessage(activity.getString(R.string.mensagem_permissao_localizacao, source));
                alertDialogBuilder.setPositiveButton(R.string.ok, ((dialog, which) -> {
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, Funcoes.PERMISSOES_LOCALIZACAO);
                }));
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return true;
            } else if (ContextCompat.checkSelfPermission(Moblean.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                new EnderecoService().ultimaLocalizacao(activity, source);
            }
        }
        return false;
    }

    /**
     * Uses Call.execute, which blocks, so this method must run off the main thread. Android
     * rejects network calls on the main thread.
     */
    public void exportar(ITransferencia transferencia) {

        List<Endereco> listaEndereco;
        try {
            listaEndereco = listarParaExportacao();

            // When the caller is an ExportacaoActivity, an empty list is not reported. The status
            // is written with a count of 0 and the loop sends nothing.
            if (listaEndereco.isEmpty() && !(transferencia instanceof ExportacaoActivity)) {
                Funcoes.mostrarMensagem(transferencia.getActivity(), "Nenhum endereço para exportar");
                return;
            }
        } catch (Exception erro) {
            BaseAPI.handleOnFailure(transferencia.getActivity(), erro);
            // A listing failure is reported and the notification is cancelled before returning, so
            // no status is written.
            Funcoes.cancelarNotificacao(transferencia.getActivity(), 109);
            return;
        }

        transferencia.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.EXECUTANDO, String.format("Enviando Endereços do Checklist: %s", listaEndereco.size()));

        Log.i(Moblean.PACOTE_MOBLEAN, "EnderecoService: Iniciou exportacao registros: " + listaEndereco.size());

        EnderecoAPI enderecoAPI = BaseAPI.getClient().create(EnderecoAPI.class);
        Call<Void> callExportar;
        Response<Void> response;
        for (Endereco endereco : listaEndereco) {
            callExportar = enderecoAPI.salvar(endereco.getId(), endereco);
            try {
                // Each request completes before the next one starts, so addresses are sent
                // strictly in list order.
                response = callExportar.execute();
                if (response.isSuccessful()) {
                    endereco.setExportado(true);

                    salvar(endereco);

                    Log.d(Moblean.PACOTE_MOBLEAN, String.format("EnderecoService: Exportacao: concluída exportação do endereco %s", endereco.getId()));
                } else if (!response.isSuccessful()) {
                    // A non-successful HTTP response is turned into an exception carrying the
                    // server's message, so it goes through the same catch as network errors.
                    throw new Exception(BaseAPI.getMensagemErro(response));
                }
            } catch (Exception erro) {
                Log.e(Moblean.PACOTE_MOBLEAN, String.format("Erro ao enviar endereço do checklist %s", endereco.getId()));
                BaseAPI.handleOnFailure(transferencia.getActivity(), erro);
                Funcoes.cancelarNotificacao(transferencia.getActivity(), 109);
            }
        }
    }

    /**
     * Goes through DaoManager, which caches DAOs per connection source and class, so repeated
     * calls reuse the same DAO.
     */
    private Dao<Endereco, UUID> getDao() throws SQLException {
        return DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Endereco.class);
    }

    /**
     * Runs the export query, so the result has at most 100 addresses, all belonging to the
     * selected project.
     */
    public List<Endereco> listarParaExportacao() throws SQLException {
        QueryBuilder<Endereco, UUID> queryBuilder = queryBuilderParaExportacao();
        return queryBuilder.query();
    }
}
