/*
 * Shows the selected project's work accidents from the local database in a list and keeps them in
 * step with the server. On first creation it refreshes lookup tables, staff, checklists and
 * accidents when online, then tries to export pending records. On resume, and after each
 * successful status report, it reloads the list through listar. Accident downloads come in pages
 * of 200 through a callback that re-enqueues itself. Each accident is saved with its certificate,
 * location and participant signatures, and the sync time goes into shared preferences only once
 * the last page arrives. Export needs the project itself to have been sent first; if it has not, a
 * dialog offers to open the project export screen instead.
 */
package br.com.ixvetor.nr18.cat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.activity.BaseFragment;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.cat_tabela.AgenteCausadorService;
import br.com.ixvetor.nr18.cat_tabela.Cid10Service;
import br.com.ixvetor.nr18.cat_tabela.NaturezaLesaoService;
import br.com.ixvetor.nr18.cat_tabela.ParteCorpoService;
import br.com.ixvetor.nr18.cat_tabela.SituacaoGeradoraService;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.cidade.CidadeService;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.cliente.ClienteParametroService;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.permissao.PermissaoService;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the callback passed to the services it calls (ApiInterface and escreverStatus), as the
 * click handler for the add button and the empty-list text, and as a dialog cancel listener.
 */
public class ListagemAcidenteFragment extends BaseFragment implements ApiInterface, View.OnClickListener, DialogInterface.OnCancelListener {

    private RecyclerView rvItens;
    /**
     * Last result of listar, handed to the adapter and replaced on each reload.
     */
    private List<AcidenteTrabalho> itens;
    private AcidenteTrabalhoAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvListaVazia;
    /**
     * One instance serves both staff refresh calls in atualizarFuncionarios.
     */
    private final TrabalhadorService trabalhadorService = new TrabalhadorService();
    /**
     * Call cancelled by onCancel; while it is null there is nothing to cancel.
     */
    private Call<Void> callExportacaoAcidenteTrabalho;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The export and establishment menus from onCreateOptionsMenu only appear because the
        // options menu is enabled here.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        CoordinatorLayout view = (CoordinatorLayout) inflater.inflate(R.layout.fragment_listagem_acidente_trabalho, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Raises the pull distance to 300, so a refresh needs a longer drag.
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro,
                R.color.vermelho);
        swipeRefreshLayout.setOnRefreshListener(() -> atualizarAcidentesTrabalho());
        rvItens = view.findViewById(R.id.rvItens);
        rvItens.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));
        adapter = new AcidenteTrabalhoAdapter(this);
        rvItens.setAdapter(adapter);
        rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // The add button belongs to the host activity's layout, not this fragment's view, so it is
        // looked up through getActivity.
        FloatingActionButton fab = getActivity().findViewById(R.id.fabNovo);
        fab.setOnClickListener(this);
        tvListaVazia = view.findViewById(R.id.tvListaVazia);
        tvListaVazia.setOnClickListener(this);
        // A null state means a fresh start, so the full refresh, the automatic export and the
        // rating prompt run. A recreated fragment only reloads local data and makes no network
        // calls.
        if (savedInstanceState == null) {
            recarregarTela("");
            exportarAutomaticamente();
            AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), view);
        } else {
            listar("");
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database every time the fragment returns to the foreground, so records
        // saved in other screens appear.
        listar("");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.exportacao, menu);
        // Both menu resources are inflated into the same menu.
        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Logs the analytics event before exporting; every other item goes to the superclass.
            case R.id.menu_exportacao:
                MyFirebaseAnalytics.logEventoFirebase("evt_acidente_trabalho_exportou");
                exportar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void exportar() {
        // Accidents are exported only once the selected project has been sent. Otherwise the
        // dialog can start a project export with automatic transfer, and this method returns
        // without exporting anything.
        if (!Moblean.getProjetoSelecionado().isExportado()) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.projeto_ainda_nao_enviado)
                    .setMessage(R.string.envie_projeto_depois_exporte_novamente)
                    .setPositiveButton(R.string.enviar, (dialog, which) -> {
                        Intent intent = new Intent(getActivity(), ExportacaoActivity.class);
                        intent.putExtra("tipo_exportacao", "tipo_exportacao_projeto");
                        intent.putExtra("transferencia_automatica", true);
                        startActivity(intent);
                    })
                    .setNegativeButton(R.string.cancelar, null)
                    .show();
            return;
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcidenteTrabalhoFragment:exportar: ");
        // Exports accidents first, then actions; both services receive this fragment as their
        // callback.
        exportarAcidenteTrabalho();
        new AcaoService().exportar(this);
    }

    /**
     * Exports without user action, but only when online and when the count of records for export
     * is above zero. Any exception, including one from the count query, is logged and swallowed,
     * so screen creation goes on.
     */
    private void exportarAutomaticamente() {
        try {
            if (!Conectividade.isConnected()) {
                return;
            }
            AcidenteTrabalhoService acidenteTrabalhoService = new AcidenteTrabalhoService();
            if (acidenteTrabalhoService.contarParaExportacao() <= 0) {
                return;
            }
            exportar();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * When online, refreshes cities, causing agents, generating situations, body parts, injury
     * natures, CID-10 and the two checklist client parameters, then staff, accidents and
     * checklists. When offline it only lists what is stored.
     */
    @Override
    public void recarregarTela(String filtro) {
        if(Conectividade.isConnected()) {
            new CidadeService(getActivity()).atualizarCidade();
            new AgenteCausadorService(getActivity()).atualizarAgenteCausador();
            new SituacaoGeradoraService(getActivity()).atualizarSituacaoGeradora();
            new ParteCorpoService(getActivity()).atualizarParteCorpo();
            new NaturezaLesaoService(getActivity()).atualizarNaturezaLesao();
            new Cid10Service(getActivity()).atualizar();
            new ClienteParametroService(getActivity()).carregar(ClienteParametro.TIPO_CHECKLIST_PRE_ANALISE, false);
            new ClienteParametroService(getActivity()).carregar(ClienteParametro.TIPO_CHECKLIST_FATORES, false);
            atualizarFuncionarios();
            // Lists cached data first so the screen is filled while downloads run, then shows the
            // spinner. Either atualizarAcidentesTrabalho or escreverStatus clears it.
            listar(filtro);
            swipeRefreshLayout.setRefreshing(true);
            atualizarAcidentesTrabalho();
            new ChecklistService().atualizar(this);
            return;
        }
        listar(filtro);
    }

    protected void atualizarFuncionarios() {
        // Two refreshes, one per type string as passed; each reports back to this fragment.
        trabalhadorService.atualizar(this, "trabalhador");
        trabalhadorService.atualizar(this, "medico");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabNovo) {
            // Stops here when the user holds neither of the two register permissions.
            if (!PermissaoService.userHasAnyWithAlert(getActivity(), Permissao.ACIDENTE_CADASTRAR, Permissao.INVESTIGACAO_ACIDENTE_CADASTRAR)) {
                return;
            }
            Intent intent = new Intent(getContext(), CadastroAcidenteTrabalhoActivity.class);
            // Started for a result so that onActivityResult can trigger an automatic export after
            // a save.
            startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_ACIDENTE);
        }
        // Tapping the empty-list text opens a video address in whatever app handles ACTION_VIEW.
        if (v.getId() == R.id.tvListaVazia) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=ZwPvF3ywxJY&list=PLDczC6QDDt8UACmFftAG2OShXTmP35lDS&index=3")));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a confirmed save (RESULT_OK) from the registration screen triggers an export; a
        // cancelled screen triggers nothing.
        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_ACIDENTE && resultCode == Activity.RESULT_OK) {
            exportarAutomaticamente();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String id) {
        // SUCCESS reloads the list. FALHA logs the id and shows it as the message, and OFFLINE
        // only shows it. Any other status just clears the spinner below.
        switch (statusOperacao) {
            case SUCESSO:
                listar("");
                break;
            case FALHA:
                Crashlytics.log(String.format("Retorno da listagem de acidente %s", id));
                Funcoes.mostrarMensagem(getActivity(), id);
                break;
            case OFFLINE:
                Funcoes.mostrarMensagem(getActivity(), id);
                break;
        }
        // Runs for every status and clears the spinner turned on in recarregarTela.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void listar(String filtro) {
        try {
            AcidenteTrabalhoService acidenteTrabalhoService = new AcidenteTrabalhoService();
            // On SQLException the previous list, adapter contents and empty-text visibility stay
            // as they were.
            itens = acidenteTrabalhoService.listar(filtro);
            adapter.setAcidentesTrabalho(itens);
            adapter.notifyDataSetChanged();
            // The empty-list text is visible exactly when the query returned no rows.
            if (itens.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    private void atualizarAcidentesTrabalho() {
        // When offline, clears any spinner and tells the user, with no request made.
        if (!Conectividade.isConnected()) {
            swipeRefreshLayout.setRefreshing(false);
            Funcoes.mostrarMensagem(getActivity(), this.getActivity().getString(R.string.voce_esta_offline));
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        atualizarFuncionarios();
        // Reads the time of the last completed sync, or 0 if none was stored; it is sent as the
        // version parameter.
        long versao = sp.getLong(Preferencias.getParametroVersaoAcidenteTrabalhoProjeto(), 0L);
        final long versaoAtual = System.currentTimeMillis();
        long intervaloEmMilissegundos = 10000;// 10 segundos
        // A refresh within 10 seconds of the last saved sync sends version 0 instead. For example,
        // a saved 1,000,000 ms with now at 1,004,000 ms gives 4,000 < 10,000, so 0 is sent. A gap
        // of 12,000 keeps the saved value.
        if ((versaoAtual - versao) < intervaloEmMilissegundos) {
            versao = 0;
            Log.i(Moblean.PACOTE_MOBLEAN, "Atualização forçada de Acidentes");
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcidenteTrabalhoFragment:atualizarAcidentesTrabalho: versao " + versao);
        AcidenteTrabalhoAPI acidenteTrabalhoAPI = BaseAPI.getClient().create(AcidenteTrabalhoAPI.class);
        // Fixed for every page, so all pages of one sync query the same version.
        final long versaoFinal = versao;
        // Names the nested fields the server should return, including the location, certificate,
        // participants and signatures that the save loop below writes.
        String fields = "*,local.*,"
                + "trabalhador{id,projeto{id,cliente{id,cliente{id}}}},"
                + "situacaoGeradora{id},"
                + "local{*,setor{id},cidade{id,estado{id}}},"
                + "atestado{*,naturezaLesao{*},emitente{id}},"
                + "agenteCausador{id},"
                + "parteCorpo{id},"
                + "preAnaliseItens{*,checklist{id,idNr,descricao}},"
                + "sequenciaFatos{*},"
                + "fotos{*},"
                + "causas{*,checklist{id,idNr,descricao}},"
                + "participantes{*,participante{id,ativo,excluidoEm,versao,exportado,projeto.id,nome,codigoCategoria,cpf,rg,ocupacaoProjeto.id,gheTransient{*,estabelecimento{id}},escolaridade,dataNascimento,dataAdmissao,nis,matricula,papeis,formacao,tipoOrgaoClasse,siglaOrgaoClasse,numeroOrgaoClasse,ufOrgaoClasse,email,sexo,caminhoFoto,usuarioLider.id,assinatura{*},biometriaFacial{*}},assinatura{*}}";
        String projections = fields;
        // First request: version, page size 200, page 0, with the last argument "versao".
        Call<PageableResponse<AcidenteTrabalho>> call = acidenteTrabalhoAPI.listar(versaoFinal, 200, 0, projections, "versao");
        call.enqueue(new Callback<PageableResponse<AcidenteTrabalho>>() {

            // Page counter held by the anonymous callback. The same object is re-enqueued for
            // later pages, so the count carries over.
            private int pagina = 0;

            @Override
            public void onResponse(Call<PageableResponse<AcidenteTrabalho>> call, final Response<PageableResponse<AcidenteTrabalho>> response) {
                if (response.isSuccessful()) {
                    final List<AcidenteTrabalho> acidentesTrabalho = response.body().getContent();
                    // An empty or missing first page returns before the version is saved, so the
                    // next refresh asks again from the same version. An empty later page ends the
                    // sync and saves the version.
                    if (acidentesTrabalho == null || acidentesTrabalho.isEmpty()) {
                        if (pagina > 0) {
                            // Saves versaoAtual, the time taken before the first request, rather
                            // than the time the last page arrived.
                            sp.edit().putLong(Preferencias.getParametroVersaoAcidenteTrabalhoProjeto(), versaoAtual).apply();
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    try {
                        // Creates DAOs for the accident, its location and its certificate, all on
                        // the shared connection source.
                        final Dao<AcidenteTrabalho, UUID> daoItens = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
                        Dao<AcidenteTrabalhoLocal, String> daoLocais = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalhoLocal.class);
                        Dao<AcidenteTrabalhoAtestado, String> daoAtestado = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalhoAtestado.class);
                        // All writes for one page run together as a single batch task.
                        daoItens.callBatchTasks(() -> {
                            for (AcidenteTrabalho acidenteTrabalhoRemoto : acidentesTrabalho) {
                                AcidenteTrabalho acidenteTrabalhoLocal = daoItens.queryForId(acidenteTrabalhoRemoto.getId());
                                // A local copy that is not yet exported holds unsent edits, so the
                                // server copy is skipped to keep them.
                                if (acidenteTrabalhoLocal != null && !acidenteTrabalhoLocal.isExportado()) {
                                    continue;
                                }
                                // Child rows (certificate, signatures, location) are written
                                // before the accident row itself.
                                if (acidenteTrabalhoRemoto.getAtestado() != null) {
                                    daoAtestado.createOrUpdate(acidenteTrabalhoRemoto.getAtestado());
                                }
                                if (acidenteTrabalhoRemoto.getParticipantes() != null) {
                                    for (AcidenteInvestigacaoParticipante acidenteInvestigacaoParticipante : acidenteTrabalhoRemoto.getParticipantes()) {
                                        if (acidenteInvestigacaoParticipante.getAssinatura() != null) {
                                            new AssinaturaService().alterar(acidenteInvestigacaoParticipante.getAssinatura());
                                        }
                                    }
                                }
                                daoLocais.createOrUpdate(acidenteTrabalhoRemoto.getLocal());
                                daoItens.createOrUpdate(acidenteTrabalhoRemoto);
                            }
                            Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcidenteTrabalhoFragment:atualizarAcidentesTrabalho:finalizou Insert/update");
                            return null;
                        });
                        // Reloads after each page, so records appear as the pages arrive.
                        listar("");
                        // A full page means more records may remain on the server, so the next
                        // page is requested before the version is saved.
                        if (acidentesTrabalho.size() >= 200) {
                            pagina++;
                            // For example, 450 records arrive as pages of 200, 200 and 50, and the
                            // version is saved after the third. Exactly 400 records end with an
                            // empty third page, and the pagina > 0 branch above saves it.
                            acidenteTrabalhoAPI.listar(versaoFinal, 200, pagina, projections, "versao").enqueue(this);
                            return;
                        }

                        // Reached only on a page shorter than 200, which marks the sync as
                        // complete.
                        sp.edit().putLong(Preferencias.getParametroVersaoAcidenteTrabalhoProjeto(), versaoAtual).apply();
                        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcidenteTrabalhoFragment:atualizarAcidentesTrabalho:onResponse: " + acidentesTrabalho.size());
                    } catch (Exception e) {
                        // Database errors go to the same failure handler as network errors.
                        BaseAPI.handleOnFailure(getActivity(), e);
                    } finally {
                        // Also runs on the return that chains the next page, so the spinner clears
                        // while later pages are still loading.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    // A non-successful HTTP response ends the sync without saving the version.
                    swipeRefreshLayout.setRefreshing(false);
                    BaseAPI.handleGenericResponse(getActivity(), response);
                }
            }

            @Override
            public void onFailure(Call<PageableResponse<AcidenteTrabalho>> call, Throwable t) {
                // A transport failure also leaves the saved version unchanged, so the next refresh
                // asks again from it.
                swipeRefreshLayout.setRefreshing(false);
                BaseAPI.handleOnFailure(getActivity(), t);
            }
        });
    }

    public void exportarAcidenteTrabalho() {
        try {
            // Relists right after starting the export; the export itself reports back to this
            // fragment as its callback.
            new AcidenteTrabalhoService().exportar(this);
            listar("");
        } catch (Exception e) {
            BaseAPI.handleOnFailure(getActivity(), e);
        }
    }

    @Override
    public void onError(Throwable error, Response response) {
        // Error handling, response logging and progress are all handed to ApiResultDispatcher with
        // this fragment.
        ApiResultDispatcher.handleResponseOrError(this, error, response);
    }

    @Override
    public void onResult(String result) {
        ApiResultDispatcher.logResponseBody(this, result);
    }

    @Override
    public void onProgress(int progress, String identifier) {
        ApiResultDispatcher.handleProgress(this, progress, identifier);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels only when the call exists and has been executed.
        if (callExportacaoAcidenteTrabalho != null && callExportacaoAcidenteTrabalho.isExecuted()) {
            callExportacaoAcidenteTrabalho.cancel();
        }
    }
}
