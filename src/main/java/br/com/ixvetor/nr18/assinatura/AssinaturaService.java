/*
 * Creates, edits, soft-deletes and looks up signature records in the local ORMLite database, and
 * starts and watches their export as unique WorkManager work. The novaImagem overloads all feed
 * into the eight-argument version, which fills in the id, employer, file name, hash and last saved
 * location before inserting. exportar enqueues the export, then registers this object as an
 * observer of that unique work's status. onChanged turns each status change into notifications,
 * messages and a call to apiInterface.onResult, so both methods need the ApiInterface passed to
 * the constructor.
 */
package br.com.ixvetor.nr18.assinatura;

import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.biometria_facial.BiometriaFacial;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.log.Localizacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.TipoNotificacao;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Observes the status list of the export work; the LiveData it is attached to, the id of the
 * request and the notification type are kept as fields between exportar and onChanged.
 */
public class AssinaturaService implements Observer<List<WorkInfo>> {

    private final ApiInterface apiInterface;

    private static final String WORK_NAME_IMPORTACAO = "importacao-assinaturas";
    private static final String WORK_NAME_EXPORTACAO = "exportacao-assinaturas";
    /**
     * Keeps its initial value until exportar replaces it with the export notification type, and
     * onChanged uses whichever value is current.
     */
    private int tipoNotificacao = 103;
    /**
     * Set by exportar and cleared by onChanged once the export this instance enqueued has
     * finished, so non-null means an observer is still registered.
     */
    private LiveData<List<WorkInfo>> liveDataExportacao;
    private UUID idExportacao;

    /**
     * Without an ApiInterface, exportar throws and onChanged returns at once; the database methods
     * still work.
     */
    public AssinaturaService() {
        apiInterface = null;
    }

    public AssinaturaService(final ApiInterface apiInterface) {
        this.apiInterface = apiInterface;
    }

    /**
     * createOrUpdate inserts the row or updates the one with the same id. An SQLException is only
     * logged, so the caller gets no sign that the write failed.
     */
    public void alterar(final Assinatura assinatura) {

        try {
            final Dao<Assinatura, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
            dao.createOrUpdate(assinatura);
        } catch (final SQLException e) {
            Crashlytics.logException(e);

        }
    }

    /**
     * Soft delete that also clears exportado, so the deletion is picked up by listarParaExportacao
     * and sent again; the id must exist, because the result of localizar is dereferenced without a
     * check.
     */
    public void apagarAssinatura(final UUID idAssinatura) {
        final Assinatura assinatura = localizar(idAssinatura);
        assinatura.setExcluidoEm(new Date());
        assinatura.setExportado(false);
        assinatura.setVersao(System.currentTimeMillis());
        alterar(assinatura);
    }

    /**
     * Requires the ApiInterface constructor, since its activity provides the WorkManager context
     * and the notification target.
     */
    public void exportar() {
        if (null == apiInterface) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }
        tipoNotificacao = TipoNotificacao.EXPORTACAO_ASSINATURA;

        try {
            final OneTimeWorkRequest exportarWork = new OneTimeWorkRequest.Builder(AssinaturaExportacaoWorker.class)
                    .build();
            // With KEEP, an export already enqueued or running under this name carries on, and
            // this new request is dropped.
            WorkManager.getInstance(apiInterface.getActivity()).beginUniqueWork(WORK_NAME_EXPORTACAO, ExistingWorkPolicy.KEEP, exportarWork).enqueue();
            // Each call asks WorkManager for a new LiveData, so the observer is taken off the
            // previous one first; otherwise this object would get every update twice.
            if (liveDataExportacao != null) {
                liveDataExportacao.removeObserver(this);
            }
            idExportacao = exportarWork.getId();
            liveDataExportacao = WorkManager.getInstance(apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME_EXPORTACAO);
            // observeForever is not tied to a lifecycle, so the observer stays until onChanged or
            // the next exportar removes it.
            liveDataExportacao.observeForever(this);
        } catch (final Exception e) {
            Crashlytics.logException(e);
            // Any failure while enqueuing is logged and shown as a notification with the given
            // type instead of being thrown.
            Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Assinatura", "Falha ao localizar os registros para exportação", true, tipoNotificacao);
        }
    }

    /**
     * Returns signatures not yet exported that have a type other than ASSINATURA_CONTROLE_EPI and
     * a signer. Rows with a null type or signer are left out. SQL errors reach the caller.
     */
    protected List<Assinatura> listarParaExportacao() throws SQLException {
        final Dao<Assinatura, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
        final QueryBuilder<Assinatura, UUID> queryBuilder = dao.queryBuilder();
        queryBuilder
                .where()
                .eq("exportado", Boolean.FALSE)
                .and()
                .isNotNull("tipo")
                .and()
                .ne("tipo", AssinaturaTipo.ASSINATURA_CONTROLE_EPI)
                .and()
                .isNotNull("idAssinante");
        return queryBuilder.query();

    }

    /**
     * Returns null in three cases: the id is null, no row has that id, or the query fails, in
     * which case the error is logged.
     */
    public Assinatura localizar(final UUID idAssinatura) {
        if (idAssinatura == null) {
            return null;
        }
        try {
            final Dao<Assinatura, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
            return dao.queryForId(idAssinatura);
        } catch (final SQLException e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Delegates with no biometric id, verification code or facial data, so the file name gets the
     * "eletronic" kind.
     */
    public Assinatura novaImagem(final SignerType signerType, final AssinaturaTipo tipo, final byte[] assinaturaBytes, final UUID idAssinante, final UUID idOrigem) {
        return novaImagem(signerType, tipo, assinaturaBytes, idAssinante, null, null, idOrigem, null);
    }

    /**
     * Like apagarAssinatura, but leaves exportado as it is, so a row already exported is not
     * queued again by this change.
     */
    public void remover(UUID idAssinatura) {
        final Assinatura assinatura = localizar(idAssinatura);
        assinatura.setExcluidoEm(new Date());
        assinatura.setVersao(System.currentTimeMillis());
        alterar(assinatura);
    }

    public Assinatura novaImagem(final SignerType signerType,
                                 final AssinaturaTipo tipo,
                                 final byte[] assinaturaBytes,
                                 final UUID idAssinante,
                                 final String verificacaoBiometria,
                                 final UUID idOrigem) {

        return novaImagem(signerType, tipo, assinaturaBytes, idAssinante, null, verificacaoBiometria, idOrigem, null);
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        // With no ApiInterface there is no activity for notifications, so every update is ignored.
        if (null == apiInterface) {
            return;
        }
        final WorkInfo workInfoAtual = Funcoes.getWorkInfoAtual(workInfos);
        // The first update may still be the previous run's finished work.
        if (workInfoAtual.getState().isFinished() && workInfoAtual.getId().equals(idExportacao) && liveDataExportacao != null) {
            liveDataExportacao.removeObserver(this);
            liveDataExportacao = null;
        }
        // ENQUEUED and BLOCKED change nothing. RUNNING shows progress. The finished states cancel
        // or replace the notification, then call onResult("").
        switch (workInfoAtual.getState()) {
            case ENQUEUED:
                break;
            case RUNNING:
                final String mensagem;
                // The worker may publish a "msg" progress string; when it is absent, a default
                // text is shown.
                if (workInfoAtual.getProgress().hasKeyWithValueOfType("msg", String.class)) {
                    mensagem = workInfoAtual.getProgress().getString("msg");
                } else {
                    mensagem = "Aguarde enquanto processamos suas assinaturas";
                }

                Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Assinatura", mensagem, false, tipoNotificacao);
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                apiInterface.onResult("");
                break;
            case FAILED:
            case CANCELLED:
                // A "msg" output becomes both a notification and a message. A "nodata" output is
                // only shown as a message, and its notification is cancelled. With neither, the
                // notification is just cancelled.
                if (workInfoAtual.getOutputData().hasKeyWithValueOfType("msg", String.class)) {
                    Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id,
                            "Assinatura", workInfoAtual.getOutputData().getString("msg"), true, tipoNotificacao);
                    Funcoes.mostrarMensagem(apiInterface.getActivity(), workInfoAtual.getOutputData().getString("msg"));
                } else if (workInfoAtual.getOutputData().hasKeyWithValueOfType("nodata", String.class)) {
                    Funcoes.mostrarMensagem(apiInterface.getActivity(), workInfoAtual.getOutputData().getString("nodata"));
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                apiInterface.onResult("");
                break;
            case BLOCKED:
                break;
        }
    }

    @NonNull
    private static String getSignatureType(final UUID idBiometria, final String verificacaoBiometria) {
        // The biometric id takes precedence over the code. For example, an id together with the
        // code "1234" gives "biometric", the code with no id gives "code", and neither gives
        // "eletronic".
        return null != idBiometria ? "biometric" : !Strings.isNullOrEmpty(verificacaoBiometria) ? "code" : "eletronic";
    }

    public Assinatura novaImagem(final SignerType signerType,
                                 final AssinaturaTipo tipo,
                                 final byte[] assinaturaBytes,
                                 final UUID idAssinante,
                                 final UUID idBiometria,
                                 final String verificacaoBiometria,
                                 final UUID idOrigem) {

        return novaImagem(signerType, tipo, assinaturaBytes, idAssinante, idBiometria, verificacaoBiometria, idOrigem, null);
    }


    /**
     * Inserts the new row and returns it, or returns null after logging if anything throws,
     * including a missing main client or bad location JSON, so callers must check for null.
     */
    public Assinatura novaImagem(final SignerType signerType,
                                 final AssinaturaTipo tipo,
                                 final byte[] assinaturaBytes,
                                 final UUID idAssinante,
                                 final UUID idBiometria,
                                 final String verificacaoBiometria,
                                 final UUID idOrigem,
                                 final BiometriaFacial biometriaFacial) {

        try {
            final Dao<Assinatura, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
            final Assinatura assinatura = new Assinatura();
            assinatura.setId(UuidGenerator.getInstance().generate());
            assinatura.setIdEmpregador(Moblean.getClientePrincipal().getId());
            assinatura.setImagem(assinaturaBytes);
            // For example, EMPLOYEE with a verification code, saved at 1700000000000 ms, gives
            // "employee-code-1700000000000.png"; a null signerType uses "notype".
            assinatura.setCaminhoAssinatura(
                    String.format("%s-%s-%s.png", null != signerType ? signerType.getPrefix() : "notype", getSignatureType(idBiometria, verificacaoBiometria), System.currentTimeMillis())
            );
            assinatura.setExportado(false);
            assinatura.setTipo(tipo);
            assinatura.setTimestampAssinatura(System.currentTimeMillis());
            // The origin UUID is stored as its 32 hex digits without hyphens.
            assinatura.setSourceId(idOrigem != null ? idOrigem.toString().replace("-", "") : null);
            assinatura.setSourceCount(1);
            assinatura.setIdAssinante(idAssinante);
            assinatura.setIdBiometria(idBiometria);
            // The raw verification text is kept only when there is no facial biometrics object.
            assinatura.setLeituraBiometria(biometriaFacial != null ? null : verificacaoBiometria);
            assinatura.setBiometriaFacial(biometriaFacial);

            // The hash covers the hyphen-free origin id followed by the code, and is only computed
            // when both are present.
            if (!Strings.isNullOrEmpty(verificacaoBiometria) && idOrigem != null) {
                assinatura.setVerificationHash(FuncoesString.md5Checksum(idOrigem.toString().replace("-", "") + verificacaoBiometria));
            }

            // An empty or missing "localizacao" preference leaves latitude and longitude unset.
            final String localizacaoJson = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getString("localizacao", "");
            if (!localizacaoJson.isEmpty()) {
                final Gson gson = new Gson();
                final Localizacao localizacao = gson.fromJson(localizacaoJson, Localizacao.class);
                assinatura.setLatitude(localizacao.getLatitude());
                assinatura.setLongitude(localizacao.getLongitude());
            }
            dao.create(assinatura);
            return assinatura;
        } catch (final Exception e) {
            Crashlytics.logException(e);
            return null;
        }
    }
}
