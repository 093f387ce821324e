/*
 * Shows the selected project's actions as a searchable list and pulls server changes into the
 * local database before listing them again. A swipe or a first creation starts atualizar, which
 * refreshes norms, checklists, roles and employees and then calls atualizarAcao. That method
 * fetches action pages one at a time, each from the previous page's callback, and writes them in a
 * batch. After the last page it saves the new sync version and redraws the list with the stored
 * search text. Service results come back through escreverStatus and the ApiInterface callbacks,
 * which stop the refresh spinner or redraw the list.
 */
package br.com.ixvetor.nr18.acao;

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

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseFragment;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoService;
import br.com.ixvetor.nr18.norma.NormaService;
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
import br.com.ixvetor.utils.TipoNotificacao;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListagemAcaoFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnCancelListener, AcaoAdapter.OnItemClickListener, ApiInterface {

    private AcaoAdapter adapter;
    /**
     * The last result of listar, handed to the adapter as a whole each time.
     */
    private List<Acao> itens;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvListaVazia;
    /**
     * Holds the request for the latest page so that onCancel can abort the sync while it is
     * running.
     */
    private Call<PageableResponse<Acao>> callImportar;
    private Call<Void> callExportar;
    /**
     * The last search text, reused whenever the list is redrawn after a sync or a service success.
     */
    private String filtroPesquisa = "";
    private final TrabalhadorService employeeService = new TrabalhadorService();
    private final OcupacaoProjetoService roleService = new OcupacaoProjetoService(getActivity());

    /**
     * Starts a full sync from the pull-to-refresh gesture and from recarregarTela. When offline it
     * only stops the spinner, with no message.
     */
    private void atualizar() {
        if (!Conectividade.isConnected()) {
            swipeRefreshLayout.setRefreshing(false);

            return;
        }

        carregarChecklists();
        updateEmployees();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // A missing preference yields 0, so the first sync on a device asks for every record.
        long ultimaVersao = prefs.getLong(Preferencias.getParametroVersaoAcaoProjeto(), 0);
        // The sync start time becomes the next stored version, but only after the last page is
        // saved. A sync that fails keeps the old version and is fetched again from it.
        long novaVersao = System.currentTimeMillis();

        // A refresh repeated within 5 seconds reloads everything from version 0
        if ((novaVersao - ultimaVersao) < 5000) {
            Log.i(Moblean.PACOTE_MOBLEAN, "Atualização forçada de Ação");
            ultimaVersao = 0;
        }

        // Paging always starts at page 0. The same version window is passed on to every later
        // page.
        atualizarAcao(0, Moblean.getIdProjetoSelecionado(), ultimaVersao, novaVersao);
    }

    /**
     * Fetches one page of actions changed since ultimaVersao, merges it into the local table and
     * recurses for the next page. Every exit path stops the spinner except the recursive one.
     */
    private void atualizarAcao(int pagina, UUID idProjeto, Long ultimaVersao, Long novaVersao) {
        if (!Conectividade.isConnected()) {
            swipeRefreshLayout.setRefreshing(false);
            Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.voce_esta_offline));

            return;
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcaoFragment:atualizar: versao " + ultimaVersao);

        AcaoAPI api = BaseAPI.getClient().create(AcaoAPI.class);

        Long tempo = System.currentTimeMillis();
        // The 100 passed here matches the 100 used below to work out progress. The long string
        // picks the fields and nested collections the server returns for each action.
        callImportar = api.listar(idProjeto, ultimaVersao, 100, pagina, "*,projeto.id,usuarioCriacao.id,setorOnde.id,usuarioQuem.id,participantes.id,involved.id,referencias{id,acao.id,checklist.id},notificacoes{id,acao.id,usuario.id},fotos{id,caminhoFoto,tamanhokb,dataCriacao,versao,excluidoEm}", "versao");
        callImportar.enqueue(new Callback<PageableResponse<Acao>>() {
            @Override
            public void onResponse(Call<PageableResponse<Acao>> call, Response<PageableResponse<Acao>> response) {
                System.out.println(String.format("Carregou em %s ms", System.currentTimeMillis() - tempo));
                // HTTP errors stop the sync without saving the new version, so the next refresh
                // asks again from the same point.
                if (!response.isSuccessful()) {
                    swipeRefreshLayout.setRefreshing(false);
                    String mensagem = BaseAPI.handleGenericResponse(getActivity(), response);
                    mostrarNotificacao(String.format("%s. Falha ao carregar Ações", mensagem), true);

                    return;
                }

                PageableResponse<Acao> pageableResponse = response.body();
                // A null or empty body means nothing changed since the stored version. The sync is
                // then finished: the list is redrawn, the version saved and the progress
                // notification cleared.
                if (pageableResponse == null || pageableResponse.isEmpty()) {
                    swipeRefreshLayout.setRefreshing(false);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
                    listar(filtroPesquisa);
                    prefs.edit().putLong(Preferencias.getParametroVersaoAcaoProjeto(), novaVersao).apply();
                    Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcaoFragment:atualizar:onResponse: " + (pageableResponse != null ? pageableResponse.getTotalElements() : 0));
                    Funcoes.cancelarNotificacao(getActivity(), TipoNotificacao.ATUALIZACAO_ACAO);

                    return;
                }

                long totalElementos = pageableResponse.getTotalElements();
                double processadoAteOMomento = (pagina + 1) * 100;
                double aConcluir = totalElementos / 100F;
                // Progress is pages done times 100 over a hundredth of the total. For 250 records,
                // page 0 gives 100 / 2.5 = 40 and page 1 gives 200 / 2.5 = 80. Page 2 gives 120,
                // which the cap turns into 100.
                long percentual = Math.min(Math.round(processadoAteOMomento / aConcluir), 100);
                mostrarNotificacao(String.format("Estamos a %s%% do carregamento de %s registros de Ação", percentual, totalElementos), false);

                try {
                    // The whole page goes through callBatchTasks in one batch. A record missing
                    // locally is created, and one already exported is overwritten by the server
                    // copy.
                    final Dao<Acao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
                    dao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Local records not yet exported are kept as they are
                            for (Acao acao : pageableResponse.getContent()) {
                                Acao acaoDB = dao.queryForId(acao.getId());
                                if (acaoDB == null || acaoDB.isExportado()) {
                                    dao.createOrUpdate(acao);
                                }
                            }

                            return null;
                        }
                    });

                    // More pages remain, so this callback hands over to the next request and
                    // returns before the finishing steps below.
                    if (pageableResponse.getTotalPages() > (pagina + 1)) {
                        atualizarAcao(pagina + 1, idProjeto, ultimaVersao, novaVersao);

                        return;
                    }
                } catch (Exception e) {
                    // A database error while merging ends the sync the same way as a network
                    // failure, again without saving the new version.
                    swipeRefreshLayout.setRefreshing(false);
                    String mensagem = BaseAPI.handleOnFailure(getActivity(), e);
                    mostrarNotificacao(String.format("%s. Falha ao carregar Ações", mensagem), true);

                    return;
                }
                // Last page saved: redraw with the current filter and store novaVersao, so the
                // next sync asks only for later changes.
                swipeRefreshLayout.setRefreshing(false);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
                listar(filtroPesquisa);
                prefs.edit().putLong(Preferencias.getParametroVersaoAcaoProjeto(), novaVersao).apply();
                Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcaoFragment:atualizar:onResponse: " + pageableResponse.getTotalElements());
                Funcoes.cancelarNotificacao(getActivity(), TipoNotificacao.ATUALIZACAO_ACAO);
            }

            // Transport failures and cancellation from onCancel end up here. A failure
            // notification is shown and the stored version stays as it was.
            @Override
            public void onFailure(Call<PageableResponse<Acao>> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                String mensagem = BaseAPI.handleOnFailure(getActivity(), t);
                mostrarNotificacao(String.format("%s. Falha ao carregar Ações", mensagem), true);
            }
        });
    }

    /**
     * Actions can be exported only once their project has reached the server. Until then the
     * dialog offers to open ExportacaoActivity for the project with automatic transfer.
     */
    private void exportar() {
        if (!Moblean.getProjetoSelecionado().isExportado()) {
            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.projeto_ainda_nao_enviado).setMessage(R.string.envie_projeto_depois_exporte_novamente)
                    .setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getActivity(), ExportacaoActivity.class);
                            i.putExtra("tipo_exportacao", "tipo_exportacao_projeto");
                            i.putExtra("transferencia_automatica", true);
                            startActivity(i);
                        }
                    }).setNegativeButton(R.string.cancelar, null).show();

            return;
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcaoFragment:exportar: ");
        // The service reports the outcome back through escreverStatus on this fragment.
        new AcaoService().exportar(this);
    }

    /**
     * Progress and failure messages share one notification id and type. That type is the one
     * cancelarNotificacao clears after a successful sync. Failures pass permanente as true.
     */
    private void mostrarNotificacao(String mensagem, boolean permanente) {
        Funcoes.mostrarNotificacao(getActivity(), R.string.notificacoes_atualizacao_id, "Carregando Ações", mensagem, permanente, TipoNotificacao.ATUALIZACAO_ACAO);
    }

    /**
     * Both services report back through escreverStatus.
     */
    public void carregarChecklists() {
        new NormaService().atualizar(this);
        new ChecklistService().atualizar(this);
    }

    /**
     * Receives results from the services started here. Only IMPORTAR operations stop the spinner,
     * so an export result leaves a running sync's indicator as it is. Failures are also sent to
     * Crashlytics. Any status not listed is ignored.
     */
    @Override
    public void escreverStatus(TipoOperacao operacao, StatusOperacao status, String mensagem) {
        switch (status) {
            case FALHA:
                Funcoes.mostrarMensagem(getActivity(), mensagem);
                Crashlytics.log(mensagem);

                if (TipoOperacao.IMPORTAR.equals(operacao)) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                break;
            case OFFLINE:
                Funcoes.mostrarMensagem(getActivity(), mensagem);

                if (TipoOperacao.IMPORTAR.equals(operacao)) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                break;
            // A success redraws from the local database with the saved filter, so rows written by
            // the service appear.
            case SUCESSO:
                listar(filtroPesquisa);

                if (TipoOperacao.IMPORTAR.equals(operacao)) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                break;
        }
    }

    /**
     * Stores the search text first, so later redraws keep it. The matching active actions of the
     * project are then loaded from the database and fully replace the adapter's items. The
     * empty-list label shows only when nothing matches.
     */
    @Override
    public void listar(String textoBusca) {
        try {
            this.filtroPesquisa = textoBusca;

            itens = new AcaoService().listarAtivosDoProjeto(textoBusca);
            adapter.setItens(itens);
            adapter.notifyDataSetChanged();

            if (itens.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            // On a query error the adapter keeps its previous items and the label keeps its
            // previous visibility.
            Crashlytics.logException(e);
        }
    }

    /**
     * Runs when a dialog using this fragment as cancel listener is dismissed. The isExecuted check
     * limits cancellation to requests that were actually enqueued.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (callImportar != null && callImportar.isExecuted()) {
            callImportar.cancel();
        }

        if (callExportar != null && callExportar.isExecuted()) {
            callExportar.cancel();
        }
    }

    /**
     * The new-action button and the empty-list label share this handler, told apart by view id.
     * Creating requires the action-plan registration permission; the check shows its own alert
     * when denied.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabNovo) {
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.PLANO_ACAO_CADASTRAR)) {
                return;
            }
            Intent intent = new Intent(getContext(), CadastroAcaoActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.tvListaVazia) {
            // The empty-list label opens a help page in the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/como-crio-um-plano-de-a%C3%A7%C3%B5es")));
        }
    }

    /**
     * Adds the export item and the switch-establishment item to the host's menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exportacao, menu);
        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the list, the pull-to-refresh and the click handlers. Only a first creation, with no
     * saved state, starts a network sync and may show the rating prompt. A recreated view just
     * redraws from the local database.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        final CoordinatorLayout rootView = (CoordinatorLayout) inflater.inflate(R.layout.fragment_listagem_acao, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // A longer pull distance than the default is needed before a refresh fires.
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                atualizar();
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        adapter = new AcaoAdapter(getActivity(), this);
        // Blocks pull-to-refresh while the list is scrolled away from its top, so scrolling up
        // does not start a sync.
        recyclerView.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        tvListaVazia = (TextView) rootView.findViewById(R.id.tvListaVazia);
        tvListaVazia.setOnClickListener(this);

        // The button belongs to the host activity's layout, not to this fragment's view, so it is
        // looked up through getActivity().
        FloatingActionButton fabNovo = (FloatingActionButton) getActivity().findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(this);

        if (savedInstanceState == null) {
            recarregarTela(filtroPesquisa);
            AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), rootView);
        } else {
            listar(filtroPesquisa);
        }

        return rootView;
    }

    /**
     * Opening an existing action needs the same permission as creating one. The id goes as a
     * string extra, and the screen is started for a result under REQUEST_CODE_CADASTRO_ACAO.
     */
    @Override
    public void onItemClick(Acao item) {
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.PLANO_ACAO_CADASTRAR)) {
            return;
        }
        Intent intent = new Intent(getActivity(), CadastroAcaoActivity.class);
        intent.putExtra("parametro_id_acao", Funcoes.getStringUUID(item.getId()));
        startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_ACAO);
    }

    /**
     * The export item is logged to analytics before export starts. Other items go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_exportacao) {
            MyFirebaseAnalytics.logEventoFirebase("evt_acao_exportou");
            exportar();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each resume redraws from the database with empty search text, which also clears the stored
     * filter.
     */
    @Override
    public void onResume() {
        super.onResume();

        listar("");
    }

    /**
     * When connected, local data is shown at once and the spinner is set by code, since atualizar
     * is not started by a gesture here. When offline, only the local list is redrawn.
     */
    @Override
    public void recarregarTela(String textoBusca) {
        if (Conectividade.isConnected()) {
            carregarChecklists();
            listar(textoBusca);
            swipeRefreshLayout.setRefreshing(true);
            atualizar();
        } else {
            listar(textoBusca);
        }
    }

    /**
     * Refreshes roles and employees. The employee service gets this fragment as its callback,
     * along with the fixed text "trabalhador".
     */
    protected void updateEmployees() {
        roleService.atualizar();
        employeeService.atualizar(this, "trabalhador");
    }

    @Override
    public void onResult(String json) {

    }

    /**
     * Errors from services that use this fragment as ApiInterface are routed to the shared
     * dispatcher.
     */
    @Override
    public void onError(Throwable throwable, Response response) {
        ApiResultDispatcher.handleResponseOrError(this, throwable, response);
    }

    /**
     * Progress updates also go to the shared dispatcher, with this fragment as the target.
     */
    @Override
    public void onProgress(int progress, String message) {
        ApiResultDispatcher.handleProgress(this, progress, message);
    }
}
