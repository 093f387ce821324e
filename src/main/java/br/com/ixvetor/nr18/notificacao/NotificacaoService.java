/*
 * Keeps notifications in the local ORMLite table in step with the server and answers the queries
 * the screens need, filtering by the logged user through idReferencia. Import runs as a unique
 * WorkManager job whose state is watched through LiveData; on success the version returned by the
 * worker is saved and the registered ApiInterface is called back. Export sends each read but
 * unexported record in its own Retrofit call and marks it exported once the server accepts it.
 * Opening a notification in the dialog marks it read and unexported, which makes it an export
 * candidate and starts an export at once.
 */
package br.com.ixvetor.nr18.notificacao;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.PrincipalActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificacaoService implements Observer<List<WorkInfo>> {

    /**
     * Unique work name shared by every import request, so with KEEP only one import under this
     * name is active at a time.
     */
    private static final String WORK_NAME = "importacao-notificacao";


    /**
     * Receives progress and result callbacks. It is null for the no-argument and Activity
     * constructors until atualizar sets it, and while null onChanged ignores updates.
     */
    private ApiInterface apiInterface;
    /**
     * Context for the messages shown during export; null for the other constructors.
     */
    private Activity activity;

    private Call<PageableResponse<Notificacao>> callImportar;

    private LiveData<List<WorkInfo>> workInfosLiveData;
    /**
     * Id of the last request built by atualizar; pararObservacao stops watching only for this id.
     */
    private UUID idWork;

    public NotificacaoService() {

    }

    public NotificacaoService(Activity activity) {
        this.activity = activity;
    }

    public NotificacaoService(ApiInterface apiInterface) {

        this.apiInterface = apiInterface;
    }

    public void atualizar(ApiInterface apiInterface) {
        atualizar(apiInterface, false);
    }

    /**
     * limpar reaches the worker as its force flag, and progress 0 is reported before queuing. With
     * ExistingWorkPolicy.KEEP, an unfinished import under WORK_NAME keeps running and the new
     * request is dropped. Only a null apiInterface throws; errors while queuing or observing are
     * logged.
     */
    public void atualizar(ApiInterface apiInterface, boolean limpar) {
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        this.apiInterface = apiInterface;

        try {
            Data data = new Data.Builder()
                    .putBoolean("force", limpar)
                    .build();

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificacaoImportacaoWorker.class)
                    .setInputData(data)
                    .build();

            apiInterface.onProgress(0, "Estamos carregando registros de Notificação da base. Isso pode demorar alguns segundos");

            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, workRequest)
                    .enqueue();
            idWork = workRequest.getId();

            // observeForever has no lifecycle owner, so the observer is removed when its work ends
            // or when a later call replaces it. Results go to
            // whichever apiInterface was set last.
            if (workInfosLiveData != null) {
                workInfosLiveData.removeObserver(this);
            }
            workInfosLiveData = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            workInfosLiveData.observeForever(this);
        }catch (Exception ex){
            Crashlytics.logException(ex);
        }

    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {

        if(apiInterface == null){
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);

        // ENQUEUED and BLOCKED states match no case, so nothing happens and the observer stays
        // attached.
        switch (workInfo.getState()){
            case RUNNING:
                // Progress is only logged, using the worker's msg value or a default text.
                Crashlytics.log(workInfo.getProgress().hasKeyWithValueOfType("msg", String.class) ? workInfo.getProgress().getString("msg") : "Aguarde enquanto atualizamos as notificações");
                break;
            case SUCCEEDED:

                // The saved version changes only when the output carries versao as a Long;
                // otherwise the earlier value stays.
                if(workInfo.getOutputData().hasKeyWithValueOfType("versao", Long.class)) {
                    long versao = workInfo.getOutputData().getLong("versao", 0);

                    preferences.edit().putLong(Preferencias.getParametroVersaoNotificacaoUsuario(), versao).apply();
                }

                apiInterface.onResult("");
                pararObservacao(workInfo);

                break;

            case FAILED:
            case CANCELLED:

                // Failure or cancellation is only logged, and observation stops just as on
                // success.
                Crashlytics.log(workInfo.getOutputData().getString("msg"));
                pararObservacao(workInfo);
                break;

        }


    }



    /**
     * Clearing the field keeps a later atualizar from trying to remove this observer again.
     */
    private void pararObservacao(WorkInfo workInfo) {
        if (workInfosLiveData != null && workInfo.getId().equals(idWork)) {
            workInfosLiveData.removeObserver(this);
            workInfosLiveData = null;
        }
    }

    /**
     * Counts rows matching the export conditions; the caller only checks whether it is above zero.
     */
    public float contarParaExportacao() throws SQLException {
        return queryBuilderParaExportacao().countOf();
    }

    public void exportar() {

        try {
            // Uses the shared export query, so one call sends at most 100 records.
            List<Notificacao> registros = new NotificacaoService().listarParaExportacao();

            if(registros.isEmpty()){
                Funcoes.mostrarMensagem(activity, R.string.nada_para_exportar);
                return;
            }

            Log.i(Moblean.PACOTE_MOBLEAN, "NotificacaoListagemFragment:confirmarExportar: Iniciou exportacao registros: " + registros.size());

            NotificacaoAPI api = BaseAPI.getClient().create(NotificacaoAPI.class);


            // One asynchronous request per record, keyed by its id. Each response is handled
            // separately, so a success or error message can appear once per record.
            for (final Notificacao registro: registros) {
                api.salvar(registro.getId(), registro).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // A non-success response leaves exportado false, so the next export sends
                        // the record again.
                        if(!response.isSuccessful()){
                            BaseAPI.handleGenericResponse(activity, response);

                            return;
                        }else {
                            salvarRetorno(registro);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        BaseAPI.handleOnFailure(activity, t);
                    }
                });

            }

        }catch (SQLException e){
            BaseAPI.handleOnFailure(activity, e);
        }
    }

    /**
     * The flag is checked again inside the batch so that a record already marked is not written
     * twice. The whole in-memory record is then updated and the completion message shown; any
     * failure goes to the shared failure handler.
     */
    private void salvarRetorno(final Notificacao registro) {
        try{

            final Dao<Notificacao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Notificacao.class);
            Log.d(Moblean.PACOTE_MOBLEAN, "salvando retorno exportado");
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    if(!registro.isExportado()){

                        Log.d(Moblean.PACOTE_MOBLEAN, "Marcou notificação como exportado");
                        registro.setExportado(true);
                        dao.update(registro);
                    }

                    return null;
                }
            });

            Funcoes.mostrarMensagem(activity, R.string.exportacao_finalizada);
        }catch (Exception e){
            BaseAPI.handleOnFailure(activity, e);
        }
    }

    /**
     * Renders the message as HTML, with GlideImageGetter resolving image tags into txtNotificacao,
     * and uses the compact mode on Android N and later.
     */
    public static void visualizarNotificacao(final Activity activity, final Notificacao notificacao) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_notificacao, null);
        TextView txtNotificacao = (TextView) view.findViewById(R.id.txtNotificacao);

        Spanned html  = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(notificacao.getMensagem(), new GlideImageGetter(activity, txtNotificacao), null):
                        Html.fromHtml(notificacao.getMensagem(), Html.FROM_HTML_MODE_COMPACT, new GlideImageGetter(activity, txtNotificacao), null);

        txtNotificacao.setText(html);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(notificacao.getTitulo())
                .setView(view)
                .setPositiveButton(R.string.fechar, null)
                .setNegativeButton(R.string.acessar_link, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificacao.getLink()));
                        activity.startActivity(intent);
                        MyFirebaseAnalytics.logEventoFirebase("evt_portal_acessou");
                    }
                }).create();

        // The dialog's buttons exist only once it is shown, so the link button is enabled here,
        // and only when the link is non-empty.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!Strings.isNullOrEmpty(notificacao.getLink()));
            }
        });

        dialog.show();

        NotificacaoService service = new NotificacaoService();

        // The icons are refreshed and an export started only when this view changed the record
        // from unread to read.
        if(service.marcarNotificacaoVisualizada(notificacao)) {

            if(activity instanceof PrincipalActivity){
                ((PrincipalActivity)activity).atualizarIconesNotificacoes();
            }

            NotificacaoService notificacaoService = new NotificacaoService(activity);
            notificacaoService.exportar();
        }
    }

    public List<Notificacao> listarParaExportacao() throws SQLException {

        return queryBuilderParaExportacao().query();
    }

    /**
     * pagina is a row offset and limit the page size, so offset 25 with limit 25 returns the 26th
     * to 50th newest rows. Without a selected project an empty list is returned and the database
     * is not read.
     */
    public List<Notificacao> listar(String filtro, Long pagina, Long limit) throws SQLException {

        List<Notificacao> notificacaoList = new ArrayList<Notificacao>();

        if(Moblean.getIdProjetoSelecionado() == null){
            return notificacaoList;
        }

        Dao<Notificacao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Notificacao.class);

        QueryBuilder<Notificacao, UUID> queryBuilder = dao.queryBuilder();

        queryBuilder.where().eq("idReferencia", Moblean.getUsuarioLogado().getId());

        // With a filter, the user condition is repeated and ANDed with a LIKE on titulo or
        // mensagemTexto, using the pattern built by FuncoesString.argContains.
        if(filtro != null && !filtro.isEmpty()){
            Where<Notificacao, UUID> where = queryBuilder.where();
            where.and(where.eq("idReferencia", Moblean.getUsuarioLogado().getId()),
                    where.or(where.like("titulo", FuncoesString.argContains(filtro)),
                            where.like("mensagemTexto", FuncoesString.argContains(filtro))));
        }

        queryBuilder.orderBy("dataCadastro", false);

        notificacaoList = queryBuilder.offset(pagina).limit(limit).query();

        return notificacaoList;
    }

    /**
     * Looks up by primary key without the user filter; a null id, a missing row or a database
     * error all give null.
     */
    public Notificacao localizar(UUID id) {
        if(id == null){
            return null;
        }

        Notificacao item = null;
        try {
            Dao<Notificacao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Notificacao.class);

            item = dao.queryForId(id);

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return item;
    }

    /**
     * Newest unread notification of type alerta for the logged user, or null when there is none or
     * the query fails.
     */
    public Notificacao localizarUltimoAlerta() {

        try {
            Dao<Notificacao, String> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Notificacao.class);


            QueryBuilder<Notificacao, String> queryBuilder = dao.queryBuilder();

            queryBuilder.where().eq("lido", false)
                    .and().eq("tipo", "alerta")
                    .and().eq("idReferencia", Moblean.getUsuarioLogado().getId());

            queryBuilder.orderBy("dataCadastro", false);

            return queryBuilder.queryForFirst();


        } catch (SQLException e){
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * For an unread record, sets versao to the current time, marks it read and clears exportado so
     * the export query picks it up, then inserts or updates it. Returns true only in that case; a
     * record already read or a database error gives false.
     */
    public boolean marcarNotificacaoVisualizada(Notificacao notificacao) {
        try {

            Dao<Notificacao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Notificacao.class);

            if(!notificacao.isLido()){
                notificacao.setVersao(System.currentTimeMillis());
                notificacao.setLido(true);
                notificacao.setExportado(false);

                dao.createOrUpdate(notificacao);

                return true;
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return false;
    }

    /**
     * Shared by counting and by the export listing: read, unexported rows of the logged user, at
     * most 100 per query.
     */
    public QueryBuilder<Notificacao, UUID> queryBuilderParaExportacao() throws SQLException {
        Dao<Notificacao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Notificacao.class);

        QueryBuilder<Notificacao, UUID> queryBuilder = dao.queryBuilder();

        queryBuilder.where().eq("exportado", false).and().eq("lido", true).and().eq("idReferencia", Moblean.getUsuarioLogado().getId());

        queryBuilder.limit(100L);

        return queryBuilder;
    }


    /**
     * Count of the logged user's unread notifications; a database error gives 0.
     */
    public long totalNovasNotificacoes() {
        try {

            Dao<Notificacao, String> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Notificacao.class);


            QueryBuilder<Notificacao, String> queryBuilder = dao.queryBuilder();

            queryBuilder.where().eq("lido", false)
                    .and().eq("idReferencia", Moblean.getUsuarioLogado().getId());

            return queryBuilder.countOf();


        } catch (SQLException e){
            Crashlytics.logException(e);
        }

        return 0;
    }
}
