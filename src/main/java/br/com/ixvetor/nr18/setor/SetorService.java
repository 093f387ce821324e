/*
 * Keeps sector records in the local database through OrmLite and runs their background import. A
 * dialog creates or edits one sector and saves it with createOrUpdate, and query methods count,
 * list, delete or look up sectors by project, checklist history or id. Importing enqueues a unique
 * WorkManager job and registers this instance as an observer of that job's WorkInfo list, which
 * relays progress, success and failure to the ApiInterface and to a notification. The
 * apiInterface, workInfosLiveData and idRequisicao fields are shared by atualizar and onChanged,
 * so onChanged does nothing until atualizar has run.
 */
package br.com.ixvetor.nr18.setor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SetorService implements Observer<List<WorkInfo>> {

    /**
     * Unique work name; with ExistingWorkPolicy.KEEP, a call made while a job of this name is
     * still pending or running leaves that job in place and the new request is not run.
     */
    private static final String WORK_NAME = "importacao-setores";
    private ApiInterface apiInterface;
    /**
     * Kept so pararObservacao can detach this observer; null whenever nothing is being observed.
     */
    private LiveData<List<WorkInfo>> workInfosLiveData;
    /**
     * Id of the most recently built import request; onChanged stops observing only when a finished
     * WorkInfo carries this id.
     */
    private UUID idRequisicao;
    /**
     * The same notification type is used to show and to cancel, so each import notification
     * replaces the previous one.
     */
    private int tipoNotificacao = TipoNotificacao.ATUALIZACAO_SETORES;


    /**
     * Opens a create/edit dialog for the sector and writes the result into the same Setor object,
     * so the caller's instance reflects the saved values.
     */
    public void alterarSetor(final Setor setor, final Context context, final Activity act, final SetorAdapterListener listner) {
        final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_cadastro_setor, null);
        final TextInputLayout tipMeta = layout.findViewById(R.id.tilMetaControleDesvios);
        tipMeta.setHint("Meta " + Moblean.getNomeControleDesvios());
        final TextInputEditText txtCodigo = layout.findViewById(R.id.txtCodigo);
        final TextInputLayout tilSetor = layout.findViewById(R.id.tilSetor);
        final TextInputEditText txtSetor = layout.findViewById(R.id.txtSetor);
        final TextInputEditText txtDescricao = layout.findViewById(R.id.txtDescricao);
        txtSetor.setText(setor.getNome());
        // A null code is shown as an empty field, and saving then stores "" rather than null.
        txtCodigo.setText(setor.getCodigo() != null ? setor.getCodigo() : "");
        txtDescricao.setText(setor.getDescricao());

        // The OK button gets a null listener here and its real handler in onShow, because a
        // listener given to the builder would close the dialog even when validation fails.
        final AlertDialog d = new AlertDialog.Builder(context).setView(layout).setTitle(setor.getId() == null ? "Adicionar Setor" : "Alterar Setor")
                .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancelar, null).create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                d.getButton(d.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // validarSetor only checks length and marks tilSetor with an error; a name
                        // made only of spaces passes it and is caught by the trimmed check below,
                        // which shows a message instead.
                        if (!validarSetor())
                            return;

                        if (txtSetor.getText().toString().trim().isEmpty()) {
                            Funcoes.mostrarMensagem(act, "Para salvar, digite o nome do Setor");
                            return;
                        }
                        // A null id means a new sector, which gets a fresh UUID here; the project
                        // is also set below for both new and existing sectors.
                        if (setor.getId() == null) {
                            setor.setId(UuidGenerator.getInstance().generate());
                            setor.setProjeto(Moblean.getProjetoSelecionado());
                        }

                        try {

                            setor.setNome(txtSetor.getText().toString());
                            setor.setCodigo(txtCodigo.getText().toString());
                            setor.setDescricao(txtDescricao.getText().toString());
                            Obra projetoSelecionado = Moblean.getProjetoSelecionado();
                            setor.setProjeto(projetoSelecionado);
                            // The version is the save time in milliseconds, taken on every save.
                            setor.setVersao(System.currentTimeMillis());
                            Dao<Setor, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
                            Dao.CreateOrUpdateStatus s = dao.createOrUpdate(setor);
                            // onSetorSalvo fires only when a row was inserted; an update of an
                            // existing row only refreshes the adapter.
                            if (s.isCreated()) {
                                listner.onSetorSalvo(setor);
                            }

                            listner.atualizaAdapter();

                        } catch (SQLException e) {
                            Crashlytics.logException(e);
                            // On a database error the method returns before dismiss, so the dialog
                            // stays open with the typed values.
                            Funcoes.mostrarMensagem(act, "Não foi possível salvar o Setor");
                            return;
                        }

                        // The keyboard is hidden before dismiss, while the text field still has a
                        // window token.
                        InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtSetor.getWindowToken(), 0);
                        d.dismiss();

                    }

                    // Returns false when the name field is empty; Funcoes.validarCampo receives
                    // the result and the error text for tilSetor.
                    private boolean validarSetor() {
                        boolean preenchido = txtSetor.getText().length() > 0;
                        return Funcoes.validarCampo(tilSetor, R.string.erro_setor_invalido, preenchido);
                    }
                });

            }
        });

        // Showing a dialog on an activity that is finishing is skipped.
        if (!act.isFinishing()) {
            d.show();
        }
    }

    /**
     * Same as the three-argument atualizar with force set to false.
     */
    public void atualizar(ApiInterface apiInterface, UUID idObra) {
        atualizar(apiInterface, false, idObra);
    }

    /**
     * Counts the project's sectors whose excluidoEm is null with a raw count over the first row;
     * returns 0 when no row comes back or a SQLException is passed to BaseAPI.handleOnFailure.
     */
    public int contarPorObra(Obra projeto) {
        try {
            Dao<Setor, UUID> dao = getDao();
            QueryBuilder<Setor, UUID> qb = dao.queryBuilder();
            Where<Setor, UUID> w = qb.where();
            w.eq("idObra", projeto.getId());
            w.and().isNull("excluidoEm");
            String[] res = qb.selectRaw("count(idObra)").queryRawFirst();
            if (res != null && res[0] != null) {
                return Integer.parseInt(res[0]);
            }
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(null, e);
        }
        return 0;
    }

    /**
     * Deletes every row of the project, including rows already marked with excluidoEm; a failure
     * is only logged and nothing is deleted.
     */
    public void excluirDeProjeto(UUID idProjeto) {
        try {
            DeleteBuilder<Setor, UUID> deleteBuilder = getDao().deleteBuilder();
            Where<Setor, UUID> w = deleteBuilder.where();
            w.eq("idObra", idProjeto);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the ids of sectors that have at least one checklist value other than "NI" in the
     * given history. The query joins setor to setor_grupo to checklist_valor, and the filter on
     * the value query applies through the join. Any exception gives an empty set.
     */
    public Set<UUID> listarIdsSetoresIniciadosPorIdHistorico(UUID idHistorico) {
        try {
            Dao<Setor, UUID> daoSetor = getDao();
            Dao<Grupo, UUID> daoSetorGrupo = DaoManager.createDao(daoSetor.getConnectionSource(), Grupo.class);
            Dao<ChecklistValor, UUID> daoChecklistValor = DaoManager.createDao(daoSetor.getConnectionSource(), ChecklistValor.class);

            QueryBuilder<Setor, UUID> qb = daoSetor.queryBuilder();
            QueryBuilder<Grupo, UUID> qbGrupo = daoSetorGrupo.queryBuilder();
            QueryBuilder<ChecklistValor, UUID> qbValor = daoChecklistValor.queryBuilder();

            qb.join(qbGrupo.join(qbValor));
            qbValor.where().ne("valorString", "NI").and().eq("idChecklistHistorico", idHistorico);

            // Only the id column is read and grouped, so each sector appears once and the Setor
            // objects carry nothing but their id.
            List<Setor> setores = qb.selectColumns("id").groupBy("id").query();
            Set<UUID> ids = new HashSet<>();
            for (Setor setor : setores) {
                ids.add(setor.getId());
            }
            return ids;

        } catch (Exception e) {
            Crashlytics.logException(e);
            return new HashSet<>();
        }
    }

    /**
     * Lists the current project's sectors not yet exported, with no excluidoEm filter;
     * SQLException is passed on to the caller.
     */
    public List<Setor> listarParaExportacao() throws SQLException {
        Dao<Setor, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
        QueryBuilder<Setor, UUID> qb = dao.queryBuilder();
        Where<Setor, UUID> w = qb.where();
        w.eq("exportado", false).and();
        w.eq("idObra", Moblean.getIdProjetoSelecionado());
        return qb.query();
    }

    /**
     * Builds one Setor per sector that has values in the given history, with the count of each
     * value code (NI, NA, OK, IN, NC) and all sector columns, ordered by ordem then nome. The
     * inner joins leave out sectors without values. Example: values OK, OK, NC give qtdeOK 2,
     * qtdeNC 1 and 0 for the rest. A null history gives an empty list, and an exception partway
     * through returns the rows built so far.
     */
    public List<Setor> listarPorHistorico(ChecklistHistorico historico) {
        List<Setor> lista = new ArrayList<>();
        try {
            if (historico == null) {
                return lista;
            }
            Dao<Setor, UUID> dao = getDao();
            GenericRawResults<String[]> rawResults = dao.queryRaw("select count(case when cv.valorString = 'NI' then 1 else null end) qtdeNI, count(case when cv.valorString = 'NA' then 1 else null end) qtdeNA,\n" +
                            "\t\t\t\t\t\t\t\tcount(case when cv.valorString = 'OK' then 1 else null end) qtdeOK, count(case when cv.valorString = 'IN' then 1 else null end) qtdeIN,\n" +
                            "\t\t\t\t\t\t\t\tcount(case when cv.valorString = 'NC' then 1 else null end) qtdeNC, s.* from checklist_valor cv\n" +
                            " inner join setor_grupo g on cv.idSetorGrupo = g.id inner join setor s on s.id = g.idSetor where cv.idChecklistHistorico = :idChecklistHistorico group by s.id\n" +
                            " order by s.ordem, s.nome"
                    , Funcoes.getStringUUID(historico.getId()));
            for (String[] resultColumns : rawResults.getResults()) {
                // Each row is handed to the Setor constructor together with the column names, so
                // the raw column aliases must match what that constructor reads.
                Setor setor = new Setor(resultColumns, rawResults.getColumnNames());
                lista.add(setor);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return lista;
    }

    /**
     * Active sectors of the project whose excluidoEm is null, ascending by ordem; a null id or any
     * exception gives an empty list.
     */
    public List<Setor> listarPorIdProjeto(UUID idProjeto) {
        List<Setor> setores = new ArrayList<>();
        try {
            if (idProjeto == null) {
                return setores;
            }
            Dao<Setor, UUID> dao = getDao();
            QueryBuilder<Setor, UUID> qb = dao.queryBuilder();
            Where<Setor, UUID> w = qb.orderBy("ordem", true).where();
            w.eq("idObra", idProjeto).and().eq("ativo", true).and().isNull("excluidoEm");
            return qb.query();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return setores;
    }

    /**
     * Adds photo-inspection data to each active sector of the project: an Obra holding only the
     * id, the item count, and up to four image paths taken from the end of the item list
     * backwards. The date and id of the last item in the list are also stored. Sectors with no
     * items keep a null path list.
     */
    public List<Setor> listarPorIdProjetoParaInspecaoFotografica(UUID idInspecao, UUID idProjeto) {

        List<Setor> setores = listarPorIdProjeto(idProjeto);

        for (Setor setor : setores) {
            Obra obra = new Obra();
            obra.setId(setor.getIdObra());
            setor.setProjeto(obra);

            List<InspecaoFotograficaItem> inspecaoFotograficaItems = new InspecaoFotograficaItemDao().listarPorInspecaoESetor(idInspecao, setor.getId());
            setor.setQuantidadeItensInspecaoFotografica(inspecaoFotograficaItems.size());

            if (!inspecaoFotograficaItems.isEmpty()) {
                setor.setCaminhosUltimasImagensInspecaoFotografica(new ArrayList<String>());

                // Example: with 6 items the loop takes indexes 5, 4, 3 and 2, then stops at the
                // size check; with 2 items it takes 1 and 0 and ends with the list.
                int limiteItens = 4;
                for (int i = 0; i < inspecaoFotograficaItems.size(); i++) {
                    setor.getCaminhosUltimasImagensInspecaoFotografica().add(inspecaoFotograficaItems.get(inspecaoFotograficaItems.size() - i - 1).getCaminhoImagem());

                    if (setor.getCaminhosUltimasImagensInspecaoFotografica().size() >= limiteItens)
                        break;
                }

                setor.setDataUltimaImagemInspecaoFotografica(inspecaoFotograficaItems.get(inspecaoFotograficaItems.size() - 1).getDataHora());
                setor.setIdUltimoInspecaoFotograficaItem(inspecaoFotograficaItems.get(inspecaoFotograficaItems.size() - 1).getId());
            }
        }

        return setores;
    }

    /**
     * Returns the sector with this id, or null when no row matches or a SQLException occurs.
     */
    public Setor localizar(UUID idSetor) {
        try {
            Dao<Setor, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
            QueryBuilder<Setor, UUID> qb = dao.queryBuilder();
            Where<Setor, UUID> w = qb.where();
            w.idEq(idSetor);
            return qb.queryForFirst();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Starts the sector import job and begins observing it. A null interface throws before
     * anything is enqueued. The job gets "force" and, when given, "idProjeto" as text.
     */
    public void atualizar(ApiInterface apiInterface, boolean force, UUID idProjeto) {
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }
        this.apiInterface = apiInterface;
        try {
            Data.Builder builder = new Data.Builder();
            builder.putBoolean("force", force);
            if (idProjeto != null) {
                builder.putString("idProjeto", Funcoes.getStringUUID(idProjeto));
            }

            final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SetorImportacaoWorker.class).setInputData(builder.build()).build();

            // Progress starts at 0 before the job is enqueued, so the message appears even if
            // enqueueing fails.
            apiInterface.onProgress(0, "Estamos carregando registros de Ambientes da base. Isso pode demorar alguns segundos");

            WorkManager.getInstance(apiInterface.getActivity()).beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, workRequest).enqueue();
            idRequisicao = workRequest.getId();
            // Any earlier observer is detached first, so repeated calls keep only one registration
            // of this instance.
            pararObservacao();
            workInfosLiveData = WorkManager.getInstance(apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            // observeForever is not bound to a lifecycle, so this stays active until
            // pararObservacao runs from a finished state or a later atualizar call.
            workInfosLiveData.observeForever(this);

        } catch (Exception e) {
            Crashlytics.logException(e);
            // Any exception while building or enqueueing is logged and shown as a failure
            // notification.
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Ambientes", "Falha ao localizar os registros para exportação", true, tipoNotificacao);
        }
    }

    /**
     * Reacts to the unique-work WorkInfo list using the entry picked by Funcoes.getWorkInfoAtual.
     * States other than SUCCEEDED, FAILED, CANCELLED and RUNNING, such as ENQUEUED, are ignored.
     * Observation stops only when the finished entry is this instance's request, so a finished
     * earlier run does not end observation of the current one.
     */
    @Override
    public void onChanged(List<WorkInfo> workInfos) {

        if (apiInterface == null)
            return;

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        switch (workInfo.getState()) {
            case SUCCEEDED: {
                if (workInfo.getId().equals(idRequisicao)) pararObservacao();
                apiInterface.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.SUCESSO, "Sucesso");
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                apiInterface.onResult("");
                break;
            }
            case FAILED:
            case CANCELLED: {
                if (workInfo.getId().equals(idRequisicao)) pararObservacao();
                // A "msg" text from the worker's output replaces the notification; without it the
                // notification is removed.
                if (workInfo.getOutputData().hasKeyWithValueOfType("msg", String.class)) {
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Ambientes", workInfo.getOutputData().getString("msg"), true, tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                // The failure status is written even when "msg" is absent, in which case the text
                // passed is null.
                apiInterface.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.FALHA, workInfo.getOutputData().getString("msg"));
                break;
            }
            case RUNNING: {
                // Uses the worker's "msg" progress value when it has one, otherwise a default
                // waiting message.
                final String msg = workInfo.getProgress().hasKeyWithValueOfType("msg", String.class) ? workInfo.getProgress().getString("msg") : "Aguarde enquanto atualizamos os ambientes";
                Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Ambientes", msg,false, tipoNotificacao);
                break;
            }
        }
    }

    private Dao<Setor, UUID> getDao() throws SQLException {
        return DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and nothing more happens.
     */
    private void pararObservacao() {
        if (workInfosLiveData != null) {
            workInfosLiveData.removeObserver(this);
            workInfosLiveData = null;
        }
    }
}
