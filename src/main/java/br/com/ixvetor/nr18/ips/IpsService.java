/*
 * Supplies screens with IPS data ready to use and drives the IPS import and export workers.
 * atualizar and exportar enqueue their worker as unique work and attach an observer that removes
 * itself and forwards each WorkInfo list to onChanged. onChanged maps the state to progress
 * callbacks, notifications, a one-time confirmation dialog for large loads and, on success, the
 * saved IPS version preference. The other methods query the local ORMLite database: listing for
 * the selected project, picking unexported records of the user's projects, counting meta records
 * in a period, and summing third-party and deviation counts into a summary.
 */
package br.com.ixvetor.nr18.ips;

import android.app.AlertDialog;
import android.content.DialogInterface;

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
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.TipoNotificacao;
import br.com.ixvetor.utils.UuidGenerator;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * @info {
 * "titulo":"Fornecer dados prontos para uso"
 * }
 */
public class IpsService {

    /**
     * Keys of the Data exchanged with the workers: DATA_FORCE goes into the import input, and the
     * others are read from progress or output in onChanged.
     */
    public static final String DATA_NO_DATA = "nodata";
    public static final String DATA_MSG = "msg";

    public static final String DATA_NOVA_VERSAO = "versao";
    public static final String DATA_FORCE = "force";

    private static final String WORK_NAME_IMPORTACAO = "importacao-ips";
    private static final String WORK_NAME_EXPORTACAO = "exportacao-ips";

    /**
     * Final, so an instance built with the no-arg constructor never gets an interface: atualizar
     * and exportar throw, and onChanged does nothing.
     */
    private final ApiInterface apiInterface;
    /**
     * Set when the first large-load dialog opens and never reset, so each service instance asks at
     * most once, across imports and exports.
     */
    private boolean confirmouCarga = false;

    // Tipo para notificacao de atualizacao
    private int tipoNotificacao = TipoNotificacao.EXPORTACAO_IPS;

    public IpsService() {
        this.apiInterface = null;
    }

    public IpsService(ApiInterface apiInterface) {
        this.apiInterface = apiInterface;
    }

    /**
     * Opens only while the activity is alive and the posted count is above 1000. The positive
     * button, labelled cancelar, cancels the unique work named nomeWork; continuar just closes the
     * dialog and the work goes on.
     */
    private void confirmarAtualizacaoPesada(final String nomeWork, WorkInfo workInfo) {
        final Long quantidade = getQuantidade(workInfo);
        if (!confirmouCarga && quantidade > 1000 && this.apiInterface.getActivity() != null && !this.apiInterface.getActivity().isFinishing()) {
            confirmouCarga = true;
            new AlertDialog.Builder(this.apiInterface.getActivity())
                    .setTitle("Atualização demorada")
                    .setMessage(String.format("Esta atualização possui %s registros e para que tudo ocorra de maneira adequada, recomendamos que aguarde sua finalização antes de continuar. Se preferir, você pode interrompê-la", quantidade))
                    .setPositiveButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WorkManager.getInstance(apiInterface.getActivity()).cancelUniqueWork(nomeWork);
                        }
                    })
                    .setNegativeButton(R.string.continuar, null)
                    .show();
        }
    }

    @Nullable
    private static String getMensagem(WorkInfo workInfo) {
        // Falls back to a generic text when the worker has not posted a String under DATA_MSG.
        return workInfo.getProgress().hasKeyWithValueOfType(DATA_MSG, String.class) ? workInfo.getProgress().getString(DATA_MSG) : "Aguarde enquanto atualizamos os registros";
    }

    @Nullable
    private static int getProgresso(WorkInfo workInfo) {
        // Reads the Integer posted under progress; a missing key or another type gives 0.
        return workInfo.getProgress().hasKeyWithValueOfType("progress", Integer.class) ? workInfo.getProgress().getInt("progress", 0) : 0;
    }

    @Nullable
    private static long getQuantidade(WorkInfo workInfo) {
        // Reads the Long posted under count; a missing key gives 0, which keeps the large-load
        // dialog closed.
        return workInfo.getProgress().hasKeyWithValueOfType("count", Long.class) ? workInfo.getProgress().getLong("count", 0) : 0L;
    }

    /**
     * Selects IPS rows not yet exported that have a sector, joined to works whose id is among the
     * projects linked to the logged user. The selected project is not part of this filter.
     */
    private QueryBuilder<Ips, java.util.UUID> queryBuilderParaExportacao() throws java.sql.SQLException {
        Dao<Ips, java.util.UUID> ipsDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
        Dao<Obra, java.util.UUID> obraDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
        List<UUID> ids = new UsuarioProjetoDao().listarIdsPorIdUsuario(Moblean.getUsuarioLogado().getId());
        QueryBuilder<Obra, UUID> obraQueryBuilder = obraDao.queryBuilder();
        obraQueryBuilder.where().in("id", ids);
        QueryBuilder<Ips, UUID> ipsQueryBuilder = ipsDao.queryBuilder();
        ipsQueryBuilder.where().eq("exportado", Boolean.FALSE).and().isNotNull("idSetor");
        return ipsQueryBuilder.join(obraQueryBuilder);
    }

    /**
     * Atualiza os registros de ips da base de dados
     *
     * @param forcar Flag que indica se deseja forcar download de todos registros
     */

    public void atualizar(boolean forcar) {

        if (this.apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        try {

            // The force flag reaches IpsImportacaoWorker only through its input data.
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(IpsImportacaoWorker.class)
                    .setInputData(new Data.Builder()
                            .putBoolean(DATA_FORCE, forcar)
                            .build())
                    .build();
            this.apiInterface.onProgress(0, "Estamos carregando registros de Ips da base. Isso pode demorar alguns segundos");
            WorkManager.getInstance(this.apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_IMPORTACAO, ExistingWorkPolicy.KEEP, work)
                    .enqueue();

            // Each call adds a new anonymous observer, which removes itself once the work it
            // enqueued reaches a finished state.
            final LiveData<List<WorkInfo>> liveData = WorkManager.getInstance(this.apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_IMPORTACAO);
            liveData.observeForever(new Observer<List<WorkInfo>>() {
                        @Override
                        public void onChanged(List<WorkInfo> workInfos) {
                            IpsService.this.onChanged(WORK_NAME_IMPORTACAO, workInfos);
                            WorkInfo atual = Funcoes.getWorkInfoAtual(workInfos);
                            // Comparing with work.getId() keeps this observer attached when the
                            // finished entry belongs to an older request under the same unique
                            // name.
                            if (atual != null && atual.getState().isFinished() && atual.getId().equals(work.getId())) {
                                liveData.removeObserver(this);
                            }
                        }
                    });
        } catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Ips", "Falha ao localizar os registros para exportação", true, tipoNotificacao);
        }
    }

    public IpsApontamento carregarContadores(IpsApontamento ipsApontamento) {
        // Sums onto the values the summary already holds without resetting them, so calling it
        // again on the same object adds the same amounts again. Example: third parties observing 2
        // and 3 take a summary at 0 to 5.
        for (IpsApontamentoTerceiro ipsApontamentoTerceiro : ipsApontamento.getTerceiros()) {
            ipsApontamento.getResumo().setQtdeTerceirosObservados(ipsApontamento.getResumo().getQtdeTerceirosObservados() + ipsApontamentoTerceiro.getQtdeTerceirosObservados());
        }
        for (IpsDesvio ipsDesvio : ipsApontamento.getDesvios()) {
            // intValue() throws NullPointerException when a deviation or its third party has no
            // involved count.
            ipsApontamento.getResumo().setQtdeEfetivosDesvios(ipsApontamento.getResumo().getQtdeEfetivosDesvios() + ipsDesvio.getQtdeEfetivosEnvolvidos().intValue());
            for (IpsDesvioTerceiro ipsDesvioTerceiro : ipsDesvio.getTerceiros()) {
                ipsApontamento.getResumo().setQtdeTerceirosDesvios(ipsApontamento.getResumo().getQtdeTerceirosDesvios() + ipsDesvioTerceiro.getQtdeTerceirosEnvolvidos().intValue());
            }
        }
        return ipsApontamento;
    }

    /**
     * Does the same summing as above, but only for one deviation's third parties.
     */
    public IpsDesvio carregarContadores(IpsDesvio ipsDesvio) {
        for (IpsDesvioTerceiro ipsDesvioTerceiro : ipsDesvio.getTerceiros()) {
            ipsDesvio.getResumo().setQtdeTerceirosDesvios(ipsDesvio.getResumo().getQtdeTerceirosDesvios() + ipsDesvioTerceiro.getQtdeTerceirosEnvolvidos().intValue());
        }
        return ipsDesvio;
    }

    /**
     * Returns 0 when no project is selected. Otherwise it counts every exportable record of the
     * user's projects, as a float.
     */
    public float contarParaExportacao() throws SQLException {
        if (Moblean.getIdProjetoSelecionado() == null) {
            return 0f;
        }
        return queryBuilderParaExportacao().countOf();
    }

    public void exportar() {
        if (this.apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }
        // The notification type is set again here so that the progress and result notifications of
        // this run use the export type.
        this.tipoNotificacao = TipoNotificacao.EXPORTACAO_IPS;

        try {
            // The export worker gets no input data, and KEEP leaves at most one export pending or
            // running under its unique name.
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(IpsExportacaoWorker.class)
                    .build();
            WorkManager.getInstance(this.apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_EXPORTACAO, ExistingWorkPolicy.KEEP, work)
                    .enqueue();

            final LiveData<List<WorkInfo>> liveData = WorkManager.getInstance(this.apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_EXPORTACAO);
            liveData.observeForever(new Observer<List<WorkInfo>>() {
                        @Override
                        public void onChanged(List<WorkInfo> workInfos) {
                            IpsService.this.onChanged(WORK_NAME_EXPORTACAO, workInfos);
                            WorkInfo atual = Funcoes.getWorkInfoAtual(workInfos);
                            if (atual != null && atual.getState().isFinished() && atual.getId().equals(work.getId())) {
                                liveData.removeObserver(this);
                            }
                        }
                    });
        } catch (Exception e) {
            Crashlytics.logException(e);
            // Errors while enqueuing are logged and shown as an export notification instead of
            // propagating to the caller.
            Funcoes.mostrarNotificacaoExportacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando IPS", "Falha ao localizar os registros para exportação", true, tipoNotificacao);
        }
    }

    /**
     * Keeps rows that are not deleted, and optionally only those whose principal auditor is the
     * logged user. These are joined to the selected work and to sectors whose name matches the
     * search through FuncoesString.argContains, with offset and limit paging the result.
     */
    public List<Ips> listarComContadores(String pesquisa, boolean usuarioLogado, Long offset, Long limit) throws SQLException {
        if (Moblean.getIdProjetoSelecionado() == null) {
            return new ArrayList<>();
        }
        Dao<Ips, java.util.UUID> ipsDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
        Dao<Obra, java.util.UUID> obraDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
        Dao<Setor, java.util.UUID> setorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);

        QueryBuilder<Ips, UUID> ipsQueryBuilder = ipsDao.queryBuilder();
        // When usuarioLogado is true but nobody is logged in, the auditor filter is dropped
        // instead of the call failing.
        if (usuarioLogado && Moblean.isUsuarioLogado()) {
            ipsQueryBuilder.where().isNull("excluidoEm").and().eq("idUsuarioAuditorPrincipal", Moblean.getUsuarioLogado().getId());
        } else {
            ipsQueryBuilder.where().isNull("excluidoEm");

        }
        QueryBuilder<Obra, java.util.UUID> obraQueryBuilder = obraDao.queryBuilder();
        obraQueryBuilder.where().idEq(Moblean.getIdProjetoSelecionado());

        QueryBuilder<Setor, java.util.UUID> setorQueryBuilder = setorDao.queryBuilder();
        setorQueryBuilder.where().like("nome", FuncoesString.argContains(pesquisa));

        return ipsQueryBuilder.join(obraQueryBuilder).join(setorQueryBuilder).offset(offset).limit(limit).query();
    }

    public List<Ips> listarParaExportacao() throws java.sql.SQLException {
        if (Moblean.getIdProjetoSelecionado() == null) {
            return new ArrayList<>();
        }
        QueryBuilder<Ips, java.util.UUID> ipsQueryBuilder = queryBuilderParaExportacao();
        // Caps each call at 100 rows, even when more records are waiting for export.
        ipsQueryBuilder.limit(100L);
        return ipsQueryBuilder.query();
    }

    public Ips localizarComContadores(java.util.UUID id) {
        try {
            // Returns null both when no row has this id and when the query raises SQLException.
            return DaoManager.<Dao<Ips, UUID>, Ips>createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class).queryForId(id);
        } catch (java.sql.SQLException ignored) {
            return null;
        }
    }

    public int numeroIpsMetaEntreDataPorUsuario(java.util.UUID id, Date dataInicial, Date dataFinal) throws java.sql.SQLException {
        Dao<Ips, java.util.UUID> ipsDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
        QueryBuilder<Ips, java.util.UUID> ipsQueryBuilder = ipsDao.queryBuilder();
        ipsQueryBuilder.setCountOf(true);
        // Counts non-deleted meta records that have a sector, fall in dataInicial..dataFinal
        // (BETWEEN includes both ends) and belong to the logged user, leaving out the record with
        // the given id. A null id is replaced by a newly generated UUID so the ne clause still has
        // a value.
        ipsQueryBuilder.where().isNull("excluidoEm").and().isNotNull("idSetor").and().between("dataHora", dataInicial, dataFinal).and().eq("idUsuarioAuditorPrincipal", Moblean.getUsuarioLogado().getId()).and().eq("tipo", "meta").and().ne("id", id == null ? UuidGenerator.getInstance().generate() : id);

        return (int) ipsQueryBuilder.countOf();
    }

    /**
     * Shared by the import and export observers; nomeWork only decides which unique work the
     * large-load dialog cancels.
     */
    public void onChanged(String nomeWork, List<WorkInfo> workInfos) {
        if (this.apiInterface == null) {
            return;
        }
        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        // ENQUEUED and BLOCKED have no case and are ignored.
        switch (workInfo.getState()) {
            case RUNNING:
                String texto = getMensagem(workInfo);
                // Each RUNNING update pushes progress and refreshes the notification; the dialog
                // check runs every time but opens at most once.
                this.apiInterface.onProgress(getProgresso(workInfo), texto);
                confirmarAtualizacaoPesada(nomeWork, workInfo);
                Funcoes.mostrarNotificacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, Moblean.getNomeControleDesvios(), texto, false, tipoNotificacao);
                break;
            case CANCELLED:
            case FAILED:
                // Progress is reset to 0 with a null text before the outcome is shown.
                this.apiInterface.onProgress(0, null);
                if (workInfo.getOutputData().hasKeyWithValueOfType(DATA_MSG, String.class)) {
                    String mensagem = workInfo.getOutputData().getString(IpsService.DATA_MSG);
                    // The failure text is logged to Crashlytics and then shown as a persistent
                    // notification and as a message.
                    Crashlytics.log(mensagem);
                    Funcoes.mostrarNotificacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, Moblean.getNomeControleDesvios(), mensagem, true, tipoNotificacao);
                    Funcoes.mostrarMensagem(this.apiInterface.getActivity(), workInfo.getOutputData().getString(DATA_MSG));
                } else if (workInfo.getOutputData().hasKeyWithValueOfType(IpsService.DATA_NO_DATA, String.class)) {
                    Funcoes.mostrarMensagem(this.apiInterface.getActivity(), workInfo.getOutputData().getString(IpsService.DATA_NO_DATA));
                    Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);
                }

                this.apiInterface.onResult("");
                break;
            case SUCCEEDED:

                // The version is saved under the IPS project preference whenever the finished
                // work, import or export, outputs a Long under DATA_NOVA_VERSAO. Failed or
                // cancelled runs keep the old version.
                if (workInfo.getOutputData().hasKeyWithValueOfType(DATA_NOVA_VERSAO, Long.class)) {
                    long versao = workInfo.getOutputData().getLong(DATA_NOVA_VERSAO, 0);
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit().putLong(Preferencias.getParametroVersaoIpsProjeto(), versao).apply();
                }
                Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);

                // onResult gets an empty string on success, just as on failure.
                this.apiInterface.onResult("");
                break;
        }
    }
}
