/*
 * Runs worker record tasks: it starts background import and export jobs through WorkManager and
 * answers local ORMLite queries on worker rows, most of them joined to the Obra table. atualizar
 * and exportar store the ApiInterface, enqueue a unique job, and register one LiveData observer
 * per job name. That observer sends each state change to onChanged, which turns progress data into
 * ApiInterface progress calls, notifications, a one-time confirmation dialog and a final result.
 * The apiInterface, tipoNotificacao and confirmouCarga fields are shared by both jobs, so
 * onChanged does nothing until atualizar or exportar has run on the same instance.
 */
package br.com.ixvetor.nr18.trabalhador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrabalhadorService {

    private static final String WORK_NAME_IMPORTACAO = "importacao-trabalhadores";
    private static final String WORK_NAME_EXPORTACAO = "exportacao-fotos-trabalhadores";
    private Call<PageableResponse<Trabalhador>> callImportar;
    private Call<Void> callExportar;
    /**
     * Set by atualizar or exportar. It is read later by the observers and by the remote lookup's
     * failure callback, so it must be assigned before those fire.
     */
    private ApiInterface apiInterface;
    /**
     * Starts as the update type. exportar switches it to the export type, and atualizar never sets
     * it back, so later import notifications from this instance also use the export type.
     */
    private int tipoNotificacao = TipoNotificacao.ATUALIZACAO_TRABALHADOR;
    /**
     * Latches to true the first time the large-load dialog is shown, so each service instance
     * shows it at most once, even across several jobs.
     */
    private boolean confirmouCarga=false;
    /**
     * Holds the unique work names that already have an observer. Set.add returns false for a name
     * that is already present, which stops a second observeForever from sending each state change
     * to onChanged twice.
     */
    private final Set<String> workNamesObservados = new HashSet<>();


    /**
     * Shows the dialog only for a count strictly above 1000 and only while the activity is still
     * open. For example, a count of 1500 shows it, while 1000 or a missing count (read as 0) does
     * not. The button labelled cancel stops the whole unique work chain named workId. The other
     * button just closes the dialog.
     */
    private void confirmarAtualizacaoPesada(String workId,WorkInfo workInfo) {
        Long quantidade = getQuantidade(workInfo);
        if (!confirmouCarga && quantidade > 1000 && apiInterface.getActivity() != null && !apiInterface.getActivity().isFinishing()) {
            confirmouCarga=true;
            new AlertDialog.Builder(apiInterface.getActivity())
                    .setTitle("Atualização demorada")
                    .setMessage(String.format("Esta atualização possui %s registros e para que tudo ocorra de maneira adequada, recomendamos que aguarde sua finalização antes de continuar. Se preferir, você pode interrompê-la", quantidade))
                    .setPositiveButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WorkManager.getInstance(apiInterface.getActivity()).cancelUniqueWork(workId);
                        }
                    })
                    .setNegativeButton(R.string.continuar, null)
                    .show();
        }
    }


    @Nullable
    private static String getMensagem(WorkInfo workInfo) {
        // Uses the worker's "msg" progress value when it is a String. Otherwise it falls back to
        // the generic waiting text.
        return workInfo.getProgress().hasKeyWithValueOfType("msg", String.class) ? workInfo.getProgress().getString("msg") : "Aguarde enquanto atualizamos os trabalhadores";
    }

    @Nullable
    private static int getProgresso(WorkInfo workInfo) {
        // Reads 0 when the worker has not yet published an Integer "progress" value.
        return workInfo.getProgress().hasKeyWithValueOfType("progress", Integer.class) ? workInfo.getProgress().getInt("progress", 0) : 0;
    }

    @Nullable
    private static long getQuantidade(WorkInfo workInfo) {
        // Only a value stored as Long counts. A "count" stored as Integer fails the type check and
        // reads as 0, so it never triggers the large-load dialog.
        return workInfo.getProgress().hasKeyWithValueOfType("count", Long.class) ? workInfo.getProgress().getLong("count", 0) : 0;
    }

    public void atualizar(ApiInterface apiInterface, String role) {
        atualizar(apiInterface, false,role,false);
    }

    public void atualizar(ApiInterface apiInterface, boolean force, String papel) {
        atualizar(apiInterface,force,papel,false);
    }

    public void atualizar(ApiInterface apiInterface, boolean force, String papel, Boolean todosProjetos) {
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }
        this.apiInterface = apiInterface;

        OneTimeWorkRequest importarRequest;
        try {
            importarRequest = new OneTimeWorkRequest.Builder(TrabalhadorImportacaoWorker.class).setInputData(new Data.Builder()
                    .putBoolean("force", force)
                    .putString("role", papel)
                    .putBoolean("todosProjetos",todosProjetos)
                    .build()).build();

            // Resets the caller's progress to 0 before the job is enqueued, so the wait message
            // appears even if the job is kept as a duplicate.
            apiInterface.onProgress(0, "Estamos carregando registros de Trabalhador da base. Isso pode demorar alguns segundos");
            // The KEEP policy ignores this request while a job with the same name is still pending
            // or running. Calling again for the same role therefore attaches to the existing job
            // instead of starting a second one.
            WorkManager.getInstance(apiInterface.getActivity()).beginUniqueWork(getWorkName(papel), ExistingWorkPolicy.KEEP, importarRequest).enqueue();
            // The job name is derived from the role, so each role gets its own job and its own
            // observer.
            if (workNamesObservados.add(getWorkName(papel))) {
                WorkManager.getInstance(apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(getWorkName(papel)).observeForever(new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        // Passes the job name as workId, which lets the cancel button in the
                        // dialog stop exactly this job.
                        TrabalhadorService.this.onChanged(getWorkName(papel), workInfos);
                    }
                });
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Trabalhador", "Falha ao localizar os registros para exportação", true, tipoNotificacao);
        }
    }

    private String getWorkName(String papel) {
        // For example, role "lider" gives "importacao-lider", and a null role gives
        // "importacao-null".
        return String.format("importacao-%s", papel);
    }

    /**
     * Soft delete: the row stays in the table with excluidoEm set, so every query here that
     * filters on excluidoEm being null hides it. Setting exportado to false puts the row back in
     * the listarParaExportacao set. The new version is the current epoch time in milliseconds. A
     * null id or a missing row returns without doing anything.
     */
    public void excluir(UUID id) throws SQLException {
        if (id == null) {
            return;
        }

        Dao<Trabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
        Trabalhador trabalhador = dao.queryForId(id);

        if (trabalhador == null) {
            return;
        }
        trabalhador.setExcluidoEm(new Date());
        trabalhador.setExportado(false);
        trabalhador.setVersao(System.currentTimeMillis());

        dao.update(trabalhador);
    }

    /**
     * Physically deletes every worker row joined to the given project, whatever its excluidoEm or
     * exportado state. A SQL failure is only logged, so callers cannot tell whether anything was
     * deleted.
     */
    public void excluirPermanentementeDeProjeto(UUID idProjeto) {
        Dao<Trabalhador, UUID> trabalhadorDao = null;
        try {
            trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            Dao<Obra, UUID> projetoDao = DaoManager.createDao(trabalhadorDao.getConnectionSource(), Obra.class);

            QueryBuilder<Trabalhador, UUID> trabalhadorQb = trabalhadorDao.queryBuilder();
            QueryBuilder<Obra, UUID> projetoQb = projetoDao.queryBuilder();

            projetoQb.where().in("id", idProjeto);
            trabalhadorQb.join(projetoQb);

            List<Trabalhador> trabalhadores = trabalhadorQb.query();

            trabalhadorDao.delete(trabalhadores);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Counts workers joined to the OcupacaoProjeto with this id, including soft-deleted ones,
     * since nothing filters on excluidoEm.
     */
    public boolean existeParaIdOcupacaoProjeto(UUID id) throws SQLException {
        Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
        Dao<OcupacaoProjeto, UUID> ocupacaoDao = DaoManager.createDao(trabalhadorDao.getConnectionSource(), OcupacaoProjeto.class);

        QueryBuilder<Trabalhador, UUID> trabalhadorQb = trabalhadorDao.queryBuilder();
        QueryBuilder<OcupacaoProjeto, UUID> ocupacaoQb = ocupacaoDao.queryBuilder();

        ocupacaoQb.where().in("id", id);
        trabalhadorQb.join(ocupacaoQb);

        return trabalhadorQb.countOf() > 0;
    }


    public void exportar(ApiInterface apiInterface) {
        this.apiInterface = apiInterface;

        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        // Set before the enqueue so that the catch below and every later onChanged notification
        // use the export category.
        tipoNotificacao = TipoNotificacao.EXPORTACAO_TRABALHADORES;

        OneTimeWorkRequest exportarRequest;

        try {
            exportarRequest = new OneTimeWorkRequest.Builder(TrabalhadorExportacaoWorker.class).build();
            // Only one export job can be pending or running at a time, because KEEP ignores this
            // request while one exists.
            WorkManager.getInstance(this.apiInterface.getActivity()).beginUniqueWork(WORK_NAME_EXPORTACAO, ExistingWorkPolicy.KEEP, exportarRequest).enqueue();

            if (workNamesObservados.add(WORK_NAME_EXPORTACAO)) {
                WorkManager.getInstance(this.apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME_EXPORTACAO).observeForever(new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        TrabalhadorService.this.onChanged(WORK_NAME_EXPORTACAO, workInfos);
                    }
                });
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacaoExportacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando trabalhadores", "Falha ao localizar os registros para exportação", true, tipoNotificacao);
        }
    }

    /**
     * Only the id column is loaded, so the Trabalhador objects here carry nothing but their id.
     * The result holds string ids of live workers whose papeis contain "trabalhador" and who are
     * led by the logged-in user. On a SQL error it logs and returns an empty list.
     */
    public List<String> fetchByUserLeader() {
        try {
            Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            QueryBuilder<Trabalhador, UUID> qb = trabalhadorDao.queryBuilder();
            Where<Trabalhador, UUID> where = qb.where();
            where.isNull("excluidoEm").and().like("papeis", FuncoesString.argContains("trabalhador"));
            where.and().eq("idUsuarioLider", Moblean.getUsuarioLogado().getId());
            qb.selectColumns("id");
            List<Trabalhador> trabalhadores = qb.query();
            List<String> result = new ArrayList<>();
            for (Trabalhador trabalhador : trabalhadores) {
                result.add(trabalhador.getId().toString());
            }
            return result;
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return Collections.emptyList();
        }
    }

    /**
     * A light lookup that fills only id and nome. It returns null when nothing matches or when a
     * SQL error occurs.
     */
    public Trabalhador findWithFields(UUID id) {
        try {
            Dao<Trabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            QueryBuilder<Trabalhador, UUID> qb = dao.queryBuilder();
            qb.selectColumns("id", "nome");
            Where<Trabalhador, UUID> where = qb.where();
            where.idEq(id);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    public void onCancel() {
        if (callImportar != null && callImportar.isExecuted()) {
            callImportar.cancel();
        }
        if (callExportar != null && callExportar.isExecuted()) {
            callExportar.cancel();
        }
    }

    /**
     * Scopes the listing to the currently selected project. When no project is selected, the
     * overload below returns an empty list.
     */
    public List<Trabalhador> listar(String query, Long offset, Long limit) throws SQLException {
        UUID idProjetoSelecionado = Moblean.getIdProjetoSelecionado();
        return listar(idProjetoSelecionado, query, offset, limit);
    }

    /**
     * Collects unexported rows from every project linked to the logged-in user. Soft-deleted rows
     * are included, because excluir marks them unexported and nothing here filters on excluidoEm.
     */
    public List<Trabalhador> listarParaExportacao() throws SQLException {
        Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
        Dao<Obra, UUID> projetoDao = DaoManager.createDao(trabalhadorDao.getConnectionSource(), Obra.class);
        List<UUID> idProjetos = new UsuarioProjetoDao().listarIdsPorIdUsuario(Moblean.getUsuarioLogado().getId());

        QueryBuilder<Trabalhador, UUID> trabalhadorQb = trabalhadorDao.queryBuilder();
        trabalhadorQb.where().eq("exportado", false);
        QueryBuilder<Obra, UUID> projetoQb = projetoDao.queryBuilder();

        projetoQb.where().in("id", idProjetos);
        trabalhadorQb.join(projetoQb);

        List<Trabalhador> trabalhadores = trabalhadorQb.query();
        return trabalhadores;
    }


    /**
     * Returns null for a missing id, and also for a SQL error, which is swallowed without logging.
     */
    public Trabalhador localizar(UUID id) {
        try {
            Dao<Trabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            QueryBuilder<Trabalhador, UUID> qb = dao.queryBuilder();
            Where<Trabalhador, UUID> where = qb.where();
            where.idEq(id);
            return qb.queryForFirst();
        } catch (SQLException e) {
            return null;
        }
    }


    /**
     * Finds a live worker in the selected project whose matricula equals either the raw input or
     * its numeric form.
     */
    public Trabalhador localizarPorMatricula(String matricula) {
        try {
            Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            Dao<Obra, UUID> projetoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);

            String matriculaStr = matricula;
            String matriculaLong = null;

            // Matrícula numérica sem zeros à esquerda
            try {
                // Parsing to long drops leading zeros and the surrounding spaces. For example, "
                // 00123" becomes "123". Input that is not numeric, such as "A12", throws and is
                // kept unchanged.
                matriculaLong = String.valueOf(Long.valueOf(Long.parseLong(matriculaStr.trim())));
            } catch (NumberFormatException e) {
                matriculaLong = matriculaStr;
            }

            QueryBuilder<Trabalhador, UUID> trabalhadorQb = trabalhadorDao.queryBuilder();
            QueryBuilder<Obra, UUID> projetoQb = projetoDao.queryBuilder();

            Where<Trabalhador, UUID> trabalhadorWhere = trabalhadorQb.where();
            trabalhadorWhere.isNull("excluidoEm");
            trabalhadorWhere.eq("matricula", matricula).or().eq("matricula", matriculaLong);
            // and(2) wraps the last two clauses, the isNull and the OR group, into one AND.
            // Without it, the isNull would not apply to the second matricula comparison.
            trabalhadorWhere.and(2);

            projetoQb.where().idEq(Moblean.getIdProjetoSelecionado());
            trabalhadorQb.join(projetoQb);

            return trabalhadorQb.queryForFirst();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Accepts an invite URL whose id parameter holds the worker UUID in Base64. Invalid Base64 or
     * text that is not a UUID raises IllegalArgumentException, which is logged, and the method
     * returns null, just as it does when no id parameter is present.
     */
    public Trabalhador localizarPorUrl(String codigoConvite) {
        try {
            Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            Dao<Obra, UUID> projetoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);

            int idIndex = codigoConvite.indexOf("id=");
            if (idIndex != -1) {
                // The value ends at the next '&' or at the end of the string. For example,
                // "...?id=ABC&x=1" gives "ABC".
                int endIdIndex = codigoConvite.indexOf('&', idIndex);
                if (endIdIndex == -1) {
                    endIdIndex = codigoConvite.length();
                }

                // O parâmetro 'id' traz o UUID do trabalhador em Base64
                String encodedId = codigoConvite.substring(idIndex + 3, endIdIndex);
                byte[] decodedBytes = Base64.decode(encodedId, Base64.DEFAULT);
                String idDecodificado = new String(decodedBytes, StandardCharsets.UTF_8);

                QueryBuilder<Trabalhador, UUID> trabalhadorQb = trabalhadorDao.queryBuilder();
                QueryBuilder<Obra, UUID> projetoQb = projetoDao.queryBuilder();

                // Only a live worker in the selected project matches, so a valid id from another
                // project still gives null.
                trabalhadorQb.where().isNull("excluidoEm").and().idEq(UUID.fromString(idDecodificado));
                projetoQb.where().idEq(Moblean.getIdProjetoSelecionado());
                trabalhadorQb.join(projetoQb);

                return trabalhadorQb.queryForFirst();
            } else {
                Crashlytics.log(String.format("Parâmetro 'id' não encontrado na URL.", ""));
            }
        } catch (SQLException | IllegalArgumentException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    public void localizarRemoto(UUID idTrabalhadorServidor) {
        TrabalhadorAPI api = BaseAPI.getClient().create(TrabalhadorAPI.class);
        // The second argument lists the fields, including nested objects, that the server should
        // include in the response.
        api.localizar(idTrabalhadorServidor, "id,ativo,excluidoEm,versao,exportado,projeto.id,nome,codigoCategoria,cpf,rg,ocupacaoProjeto.id,gheTransient{*,estabelecimento{id}},escolaridade,dataNascimento,dataAdmissao,nis,matricula,papeis,formacao,tipoOrgaoClasse,siglaOrgaoClasse,numeroOrgaoClasse,ufOrgaoClasse,email,sexo,caminhoFoto,usuarioLider.id,assinatura{*},biometriaFacial{*}").enqueue(new Callback<Trabalhador>() {
            @Override
            public void onResponse(Call<Trabalhador> call, Response<Trabalhador> response) {
                try {
                    if (response.isSuccessful()) {
                        Trabalhador trabalhador = response.body();
                        Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
                        Trabalhador trabalhadorLocal = trabalhadorDao.queryForId(trabalhador.getId());
                        // A local copy that is still unexported holds pending local changes, so
                        // the server copy is written only when no local row exists or the local
                        // row is already exported.
                        if (trabalhadorLocal == null || trabalhadorLocal.isExportado()) {
                            trabalhadorDao.createOrUpdate(trabalhador);
                        }
                    } else {
                        // A non-success response is only logged. Nothing is reported back to the
                        // caller.
                        Crashlytics.log(String.format("Ocorreu uma falha ao atualizar registros de Trabalhador [%s]", response.errorBody().string()));
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(Call<Trabalhador> call, Throwable t) {
                // apiInterface may still be null when neither atualizar nor exportar has run on
                // this instance. In that case the failure is only logged.
                if (apiInterface != null) {
                    BaseAPI.handleOnFailure(apiInterface.getActivity(), t);
                } else {
                    Crashlytics.logException(t);
                }
            }
        });
    }

    public List<Trabalhador> listar(UUID idProjeto, String query, Long offset, Long limit) throws SQLException {
        List<Trabalhador> trabalhadores = new ArrayList<>();

        if (idProjeto == null) {
            return trabalhadores;
        }
        Dao<Trabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
        Dao<Obra, UUID> projetoDao = DaoManager.createDao(dao.getConnectionSource(), Obra.class);

        QueryBuilder<Trabalhador, UUID> qb = dao.queryBuilder();
        Where<Trabalhador, UUID> where = qb.where();

        where.isNull("excluidoEm").and().like("papeis", FuncoesString.argContains("trabalhador"));
        // A null or empty query skips the text filter and lists every matching worker.
        if (query != null && !query.isEmpty()) {
            where.like("nome", FuncoesString.argContains(query)).or().like("matricula", FuncoesString.argStartsWith(query));
            where.and(2);
        }

        QueryBuilder<Obra, UUID> projetoQb = projetoDao.queryBuilder();
        projetoQb.where().idEq(idProjeto);
        qb.orderBy("nome", true);
        qb.join(projetoQb);

        // Rows are sorted by name before paging, so pages stay stable. For example, offset 20 with
        // limit 10 returns rows 21 to 30.
        trabalhadores = qb.offset(offset).limit(limit).query();
        return trabalhadores;
    }


    /**
     * Returns false whenever there is no connection, even if the row exists locally. Online, it is
     * true only for a local row that has already been exported.
     */
    public boolean trabalhadorExisteNaBase(UUID idTrabalhadorServidor) {
        if (!Conectividade.isConnected()) {
            return false;
        }
        Trabalhador trabalhadorLocal = localizar(idTrabalhadorServidor);
        return trabalhadorLocal != null && trabalhadorLocal.isExportado();
    }


    /**
     * Receives the job name and every WorkInfo for it. The current entry is chosen by
     * Funcoes.getWorkInfoAtual.
     */
    public void onChanged(String workId, List<WorkInfo> workInfos) {
        if (apiInterface == null) {
            return;
        }
        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        WorkInfo.State state = workInfo.getState();

        switch (state) {
            // No feedback is given while a job is waiting to run.
            case ENQUEUED:
            case BLOCKED:
                break;
            case RUNNING:
                String mensagem = getMensagem(workInfo);
                apiInterface.onProgress(getProgresso(workInfo), mensagem);
                // Runs on each progress update, but the confirmouCarga latch keeps the dialog to
                // its first qualifying update.
                confirmarAtualizacaoPesada(workId,workInfo);
                // Only the export job name selects the export notification. Every role-based
                // import name falls into the update branch.
                if (WORK_NAME_EXPORTACAO.equals(workId)) {
                    Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Trabalhador", mensagem, false, tipoNotificacao);
                } else {
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Trabalhador", mensagem, false, tipoNotificacao);
                }
                break;
            case CANCELLED:
            case FAILED:
                // A null message with progress 0 clears the caller's progress display. A "msg" in
                // the output data is then shown as a notification, and without one any progress
                // notification is removed.
                apiInterface.onProgress(0, null);
                if (workInfo.getOutputData().hasKeyWithValueOfType("msg", String.class)) {
                    String msg = workInfo.getOutputData().getString("msg");
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Trabalhador", msg, true, tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                // Reports completion with an empty result string once the progress notification
                // has been cleared.
                apiInterface.onResult("");
                break;
        }
    }
}
