/*
 * Shows the locally stored EPI delivery records in a paged, filterable list and keeps them in sync
 * with the server. On first creation it refreshes reference data, pulls remote records page by
 * page into the local ORMLite table, exports pending local records and reloads those marked
 * incorrect. When recreated from saved state it only re-queries the local table. Rows come from
 * ControleEpiService 25 at a time and are appended as the user scrolls; the fields pagina,
 * isLoading and isLastPage are shared between listar and the scroll listener and decide when more
 * rows are fetched. Services built with this report back through onResult, onError and the status
 * methods, which reload the list and stop the refresh spinner.
 */
package br.com.ixvetor.nr18.activity;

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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.ControleEpiAdapter;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.cliente.ClienteParametroService;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.controle_epi.ControleEpiAPI;
import br.com.ixvetor.nr18.controle_epi.ControleEpiDao;
import br.com.ixvetor.nr18.controle_epi.ControleEpiService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi.EpiEmpregadorOcupacaoService;
import br.com.ixvetor.nr18.epi.EpiEmpregadorService;
import br.com.ixvetor.nr18.epi.EpiService;
import br.com.ixvetor.nr18.epi.PpeGroupService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoService;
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

import com.digitalpersona.uareu.UareUException;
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

/**
 * Acts as the ApiInterface listener for the services it creates with this, and as the click
 * listener for the two buttons and the empty-list text.
 */
public class ListagemControleEpiFragment extends BaseFragment implements ApiInterface, View.OnClickListener {

    /**
     * Page size for the local query and the scroll threshold, separate from the 100 records per
     * request used by the remote import.
     */
    private static final Long TAMANHO_PAGINA = 25L;
    /**
     * Set when an appended page returns fewer than TAMANHO_PAGINA rows; reset only by the public
     * listar, so a new search or refresh allows paging again.
     */
    private boolean isLastPage;
    /**
     * True while a local query runs, so the scroll listener does not start another load on top of
     * it.
     */
    private boolean isLoading;
    /**
     * Page value of the last successful local query; the scroll listener derives the next one from
     * it.
     */
    private Long pagina = 0L;
    /**
     * Remembered so refreshes, resumes and service callbacks re-query with the filter last used.
     */
    private String filtroPesquisa = "";
    private TextView tvListaVazia;
    private int verificado = 1;
    /**
     * Latest remote import request, kept so onDestroy can cancel it while it is still in flight.
     */
    private Call<PageableResponse<ControleEpi>> callImportar;
    private List<ControleEpi> itens;
    private ControleEpiAdapter adapter;
    private RecyclerView rvControlesEpi;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ControleEpi item;

    public ListagemControleEpiFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The export menu is inflated before the superclass adds its items, and the remaining
        // menus after it.
        inflater.inflate(R.menu.exportacao, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // Inserir opção de troca de estabelecimento
        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);

        inflater.inflate(R.menu.menu_listagem_controle_epi, menu);

        // Inserir opção de ficha de EPI
        inflater.inflate(R.menu.menu_ficha_epi, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // savedInstanceState is null only on first creation, which triggers the full server sync;
        // after recreation only the local table is listed.
        super.onCreate(savedInstanceState);

        final ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.fragment_listagem_controle_epi, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Needs a longer pull than the default to start a refresh, which triggers a network
        // import.
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.verde_onsafety_escuro,
                R.color.amarelo_ixvetor_escuro,
                R.color.vermelho
        );

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                atualizarControlesEpi();
            }
        });

        rvControlesEpi = view.findViewById(R.id.rvControleEpi);

        adapter = new ControleEpiAdapter(this);
        // Registered before the paging listener; it keeps pull-to-refresh from firing while the
        // list is scrolled.
        rvControlesEpi.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));
        rvControlesEpi.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity());
        rvControlesEpi.setLayoutManager(layoutManager);
        rvControlesEpi.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rvControlesEpi.addOnScrollListener(recyclerViewOnScrollListener);

        tvListaVazia = (TextView) view.findViewById(R.id.tvListaVazia);
        // Tapping the empty-list message opens a getting-started help page in the browser (see
        // onClick).
        tvListaVazia.setOnClickListener(this);

        // Configuração do botão de adição de Entrega de EPI
        FloatingActionButton btnNovo = view.findViewById(R.id.btnNovo);
        btnNovo.setOnClickListener(this);

        // Configuração do botão de acesso à Ficha de EPI
        FloatingActionButton btnFicha = view.findViewById(R.id.btnFicha);
        btnFicha.setOnClickListener(this);

        if (savedInstanceState == null) {
            recarregarTela("");
            // Sends pending local records once on first display, alongside the remote import
            // started by recarregarTela.
            exportarAutomaticamente();
            recarregarIncorretos();
            AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), view);
        } else {
            listar("");
        }

        return view;
    }

    /**
     * Recarrega os controles de EPI incorretos, quando houver conexão e registros nessa situação.
     */
    private void recarregarIncorretos() {
        try {
            if (!Conectividade.isConnected()) {
                return;
            }

            ControleEpiService controleEpiService = new ControleEpiService();
            // Counts first with a service that has no listener; a listener-bound service is
            // created only when there is work, so callbacks fire only for a real reload.
            float registrosIncorretos = controleEpiService.contarIncorretos();
            if (registrosIncorretos <= 0) {
                return;
            }

            controleEpiService = new ControleEpiService(this);
            controleEpiService.recarregarIncorretos();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onError(Throwable throwable, Response response) {
        if (throwable != null) {
            BaseAPI.handleOnFailure(getActivity(), throwable);
        } else {
            BaseAPI.handleGenericResponse(getActivity(), response);
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResult(String operacao) {
        // Any finished service operation re-reads the local table so imported or exported rows
        // show up immediately.
        listar(filtroPesquisa);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        // Re-lists on every return to the screen, so records saved by the registration screen
        // appear without a network call.
        listar(filtroPesquisa);

        super.onResume();
    }

    @Override
    public void recarregarTela(String filtro) {
        // When online, reference data (occupations, workers, PPE groups, EPIs and their employer
        // and occupation links) and two client parameters are refreshed before the records are
        // pulled; offline, only the local table is shown.
        if (Conectividade.isConnected()) {
            new OcupacaoProjetoService(getActivity()).atualizar();
            new TrabalhadorService().atualizar(this, ("trabalhador"));
            new PpeGroupService().update(this);
            new EpiService(getActivity()).atualizar(this);
            new EpiEmpregadorService(getActivity()).atualizar();
            new EpiEmpregadorOcupacaoService(getActivity()).atualizar();

            new ClienteParametroService(getActivity()).carregarPorClienteOuPadrao(ClienteParametro.LIMITAR_ACESSO_EPI);
            new ClienteParametroService(getActivity()).carregarPorClienteOuPadrao(ClienteParametro.CONTROLE_EPI_BLOQUEIO_SEM_ESTOQUE);

            atualizarControlesEpi();
        } else {
            listar(filtroPesquisa);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the ficha item falls through to the superclass after opening its screen; the
        // refresh and export items consume the selection.
        switch (item.getItemId()) {
            case R.id.menu_atualizar_epis:
                EpiService epiService = new EpiService(getActivity());
                epiService.atualizar(this);
                new EpiEmpregadorService(getActivity()).atualizar(true);
                new EpiEmpregadorOcupacaoService(getActivity()).atualizar(true);
                new ClienteParametroService(getActivity()).carregarPorClienteOuPadrao(ClienteParametro.LIMITAR_ACESSO_EPI);
                new ClienteParametroService(getActivity()).carregarPorClienteOuPadrao(ClienteParametro.CONTROLE_EPI_BLOQUEIO_SEM_ESTOQUE);

                return true;
            case R.id.menu_exportacao:
                MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_epi_exportou");
                exportar();
                return true;
            case R.id.menu_ficha_epi:
                abrirTelaFichaEpi();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Acessar a tela da Ficha de EPI.
     */
    private void abrirTelaFichaEpi() {
        // verificarPermissaoComAlerta shows its own alert on failure, so this just returns.
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.CONTROLE_EPI_GERAR_FICHA_EPI)) {
            return;
        }

        Intent intent = new Intent(getActivity(), FichaEpiActivity.class);
        this.getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a registration that returned RESULT_OK triggers the automatic export, sending the
        // new record right away.
        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_CONTROLE_EPI && resultCode == Activity.RESULT_OK) {
            exportarAutomaticamente();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void exportarAutomaticamente() {
        try {
            if (!Conectividade.isConnected()) {
                return;
            }

            ControleEpiService service = new ControleEpiService();
            // Export runs only when online and at least one local record is counted as pending, so
            // opening the screen causes no needless server calls.
            float registrosPendentes = service.contarParaExportacao();
            if (registrosPendentes <= 0) {
                return;
            }

            exportar();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    private void exportar() {
        // Records cannot be exported while the selected project itself has not been sent. The
        // dialog offers to open the project export with automatic transfer instead, and this
        // export is abandoned.
        if (!Moblean.getProjetoSelecionado().isExportado()) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.projeto_ainda_nao_enviado)
                    .setMessage(R.string.envie_projeto_depois_exporte_novamente)
                    .setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), ExportacaoActivity.class);
                            intent.putExtra("tipo_exportacao", "tipo_exportacao_projeto");
                            intent.putExtra("transferencia_automatica", true);
                            getActivity().startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancelar, null)
                    .show();
            return;
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "ControleEpiListagemFragment:exportar: ");
        confirmarExportar();
    }

    private void confirmarExportar() {
        TrabalhadorService trabalhadorService = new TrabalhadorService();
        // Workers are exported before the delivery records, and both services report back to this
        // fragment.
        trabalhadorService.exportar(this);

        ControleEpiService controleEpiService = new ControleEpiService(this);
        controleEpiService.exportar();
    }

    @Override
    public void listar(String novoFiltroPesquisa) {
        // A fresh listing always starts again from page 0, replacing the adapter contents and
        // re-enabling paging.
        isLastPage = false;
        listar(novoFiltroPesquisa, 0L, true);
    }

    private void listar(String novoFiltroPesquisa, Long novaPagina, boolean limpar) {
        isLoading = true;

        filtroPesquisa = novoFiltroPesquisa;

        try {
            ControleEpiService controleEpiService = new ControleEpiService();
            // On SQLException itens and pagina keep their previous values, and isLoading is still
            // cleared in finally.
            itens = controleEpiService.listar(novoFiltroPesquisa, novaPagina, TAMANHO_PAGINA);
            pagina = novaPagina;

            // limpar replaces the adapter list; otherwise the page is appended to the list the
            // adapter already holds.
            if (limpar) {
                adapter.setControlesEpi(itens);
                adapter.notifyDataSetChanged();

                if (itens == null || itens.isEmpty()) {
                    tvListaVazia.setVisibility(View.VISIBLE);
                } else {
                    tvListaVazia.setVisibility(View.GONE);
                }
            } else {
                int posicaoUltimoItem = adapter.getItemCount();
                adapter.getControlesEpi().addAll(itens);

                // A short page means the table is exhausted. For example, 12 rows against a size
                // of 25 sets isLastPage and stops further scroll loads.
                if (itens.size() < TAMANHO_PAGINA) {
                    isLastPage = true;
                }

                adapter.notifyDataSetChanged();
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            isLoading = false;
        }

        // Appending never shows the empty message; it appears only when a fresh listing returns
        // nothing.
        if (limpar && (itens == null || itens.isEmpty())) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    /**
     * Efetua a atualização local dos registros da tabela {@link ControleEpi}, consumindo o endpoint.
     */
    private void atualizarControlesEpi() {
        SharedPreferences preferenciasUsuario = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

        String chaveVersao = Preferencias.getVersaoControleEpiProjeto();
        // The stored version is the start time of the last completed import, or 0 if none has
        // finished.
        Long versaoLocal = preferenciasUsuario.getLong(chaveVersao, 0L);

        ClienteParametroService clienteParametroService = new ClienteParametroService(getActivity());
        clienteParametroService.carregar(ClienteParametro.OUTROS_MOTIVOS_TROCA_EPI, false);

        try {
            ControleEpiDao controleEpiDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
            Long ultimaVersao = controleEpiDao.ultimaVersao();
            // A stored version newer than the latest version in the local table is lowered to it,
            // so the request cannot skip records missing locally.
            if (versaoLocal > ultimaVersao) {
                versaoLocal = ultimaVersao;
            }
        } catch (SQLException e) {
            Funcoes.mostrarMensagem(getActivity(), String.format("Ocorreu uma falha ao localizar última versão do Controle de EPI [%s]", e.getMessage()));
            Crashlytics.logException(e);
            return;
        }

        // Sem versão local, a consulta é filtrada com exportados = false
        Boolean exportados = null;
        // The exportados filter is set here, before the forced-reset below, so a forced reset
        // still requests all records with a null filter.
        if (versaoLocal.equals(0L)) {
            exportados = false;
        }

        long agora = System.currentTimeMillis();
        // A version less than 5 seconds old forces a full reload. For example, a stored 1,000,000
        // with now at 1,003,000 gives 3,000 < 5,000, so versaoLocal becomes 0.
        if (agora - versaoLocal < 5000) {
            Log.i(Moblean.PACOTE_MOBLEAN, "Atualização forçada de Controle de EPI");
            versaoLocal = 0l;
        }

        // agora is captured once here and passed through every page, so the version saved at the
        // end is the time the import began.
        atualizarControlesEpi(0, Moblean.getIdProjetoSelecionado(), versaoLocal, agora, exportados);
    }

    private void atualizarControlesEpi(int paginaAtual, UUID idProjeto, Long versaoLocal, Long agora, Boolean exportados) {
        // Checked again on every page, so losing connection midway stops the chain and shows the
        // offline message.
        if (!Conectividade.isConnected()) {
            swipeRefreshLayout.setRefreshing(false);
            Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.voce_esta_offline));
            return;
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemControleEpiFragment:atualizar: versao " + versaoLocal);
        ControleEpiAPI controleEpiAPI = BaseAPI.getClient().create(ControleEpiAPI.class);

        final Long tempoInicioRegistros = System.currentTimeMillis();
        // Asks the server for all own fields plus only the ids of related entities.
        final String fetch = "*,trabalhador.id,epi.id,epiEmpregador.id,usuarioResponsavel.id,ocupacaoProjeto.id,biometriaFacial.id,assinaturaTermo.id";
        int tamanhoPagina = 100;
        callImportar = controleEpiAPI.listar(idProjeto, versaoLocal, exportados, fetch, tamanhoPagina, paginaAtual);

        callImportar.enqueue(new Callback<PageableResponse<ControleEpi>>() {

            @Override
            public void onFailure(Call<PageableResponse<ControleEpi>> call, Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
                String mensagem = BaseAPI.handleOnFailure(getActivity(), throwable);
                mostrarNotificacao(String.format("%s. Falha ao carregar Entregas de EPI", mensagem), true);
            }

            @Override
            public void onResponse(Call<PageableResponse<ControleEpi>> call, Response<PageableResponse<ControleEpi>> response) {
                System.out.println(String.format("Carregou em %s ms", System.currentTimeMillis() - tempoInicioRegistros));
                if (!response.isSuccessful()) {
                    swipeRefreshLayout.setRefreshing(false);
                    String mensagem = BaseAPI.handleGenericResponse(getActivity(), response);
                    mostrarNotificacao(String.format("%s. Falha ao carregar Entregas de EPI", mensagem), true);
                    return;
                }

                final PageableResponse<ControleEpi> pageableResponse = response.body();
                // An empty body ends the import without saving a new version.
                if (pageableResponse == null || pageableResponse.isEmpty()) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                long totalRegistros = pageableResponse.getTotalElements();
                // Estimate of records received so far, computed in int before widening. For
                // example, page index 2 gives (2 + 1) * 100 = 300.
                double qtdRegistrosCarregados = (paginaAtual + 1) * 100;
                // totalRegistros / 100 is the number of records per percent. With 1000 records,
                // 300 / 10 = 30%; with 150 records on page index 1, 200 / 1.5 ≈ 133, which the
                // next line clamps to 100.
                double progresso = qtdRegistrosCarregados / (totalRegistros / 100F);
                mostrarNotificacao(String.format("Estamos a %s%% do carregamento de %s registros de Entrega de EPI", Math.min(Math.round(progresso), 100L), totalRegistros), false);

                try {
                    final Dao<ControleEpi, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
                    // callBatchTasks runs the whole page as one batch instead of one write per
                    // record.
                    dao.callBatchTasks(new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            for (ControleEpi item : pageableResponse.getContent()) {
                                ControleEpi itemExistente = dao.queryForId(item.getId());
                                // A local record that exists and is not yet exported is kept as
                                // is, so unsent local edits are not overwritten by the server
                                // copy.
                                if (itemExistente == null || itemExistente.isExportado()) {
                                    dao.createOrUpdate(item);
                                }
                            }

                            return null;
                        }
                    });

                    // Pages are fetched one after another: the next request starts only after this
                    // page has been stored.
                    if (pageableResponse.getTotalPages() > (paginaAtual + 1)) {
                        atualizarControlesEpi(paginaAtual + 1, idProjeto, versaoLocal, agora, exportados);
                    } else {
                        SharedPreferences preferenciasUsuario = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
                        listar(filtroPesquisa);
                        // The version is saved only after the last page is stored. If a page
                        // fails, the next import starts again from the old version.
                        preferenciasUsuario.edit().putLong(Preferencias.getVersaoControleEpiProjeto(), agora).apply();
                        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemControleEpiFragment:atualizar:onResponse: " + pageableResponse.getTotalElements());
                        MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_epi_importou");
                        Funcoes.cancelarNotificacao(getActivity(), TipoNotificacao.ATUALIZACAO_CONTROLE_EPI);
                    }
                } catch (Exception ex) {
                    // Also catches errors from the recursive call and from listar. The spinner is
                    // stopped in finally on every path.
                    BaseAPI.handleOnFailure(getActivity(), ex);
                } finally {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

        });
    }

    private void mostrarNotificacao(String mensagem, boolean concluido) {
        // Always passes the same id and TipoNotificacao, and the final page cancels that type when
        // the import completes.
        Funcoes.mostrarNotificacao(
                getActivity(),
                R.string.notificacoes_atualizacao_id,
                "Carregando Entregas de EPI",
                mensagem,
                concluido,
                TipoNotificacao.ATUALIZACAO_CONTROLE_EPI
        );
    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            // Loads more only when idle, not at the last page, at the bottom of the list, and
            // holding at least one full page. For example, 25 rows with the first visible at 18
            // and 7 visible gives 25 >= 25, so it loads.
            if ((!isLoading && !isLastPage) && (visibleItemCount + firstVisibleItemPosition >= totalItemCount) && firstVisibleItemPosition >= 0 && totalItemCount >= TAMANHO_PAGINA) {
                // The page value grows by TAMANHO_PAGINA on each load: 0, 25, 50, and so on.
                listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNovo) {
            // A new delivery requires a selected project and the register permission.
            // startActivityForResult lets onActivityResult export the new record.
            if (Moblean.getIdProjetoSelecionado() == null) {
                Funcoes.mostrarMensagem(getActivity(), getString(R.string.antes_de_realizar_acao_selecione_projeto));
                return;
            }

            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.CONTROLE_EPI_CADASTRAR)) {
                return;
            }

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), CadastroControleEpiActivity.class);
                startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_CONTROLE_EPI);
            }
        } else if (v.getId() == R.id.tvListaVazia) {
            String url = "https://atendimento.example/primeiros-passos-no-controle-de-epi";
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            startActivity(intent);
        } else if (v.getId() == R.id.btnFicha) {
            abrirTelaFichaEpi();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending import so its callbacks do not touch the views of a destroyed
        // fragment.
        if (callImportar != null && callImportar.isExecuted()) {
            callImportar.cancel();
        }

        super.onDestroy();

        // The fingerprint reader is a static shared with BiometriaActivity. Capture is cancelled
        // and the reader closed in separate try blocks, so Close still runs if CancelCapture
        // throws. Setting it to null marks it as released.
        if (BiometriaActivity.leitor != null) {
            try {
                BiometriaActivity.leitor.CancelCapture();
            } catch (UareUException ex) {
                Crashlytics.logException(ex);
            }

            try {
                BiometriaActivity.leitor.Close();
            } catch (UareUException ex) {
                Crashlytics.logException(ex);
            }

            BiometriaActivity.leitor = null;
        }
    }

    /*
    ===================================
          Monitor de status das operações
    ===================================
     */

    @Override
    public void escreverStatus(TipoOperacao tipo, StatusOperacao status, String mensagem) {
        // Operation status from socket-based services is handed to ApiResultDispatcher, which
        // routes it back to this fragment's callbacks.
        ApiResultDispatcher.dispatchStatus(this, tipo, status, mensagem);
    }

    @Override
    public void onProgress(int quantidade, String mensagem) {
        // Progress updates are forwarded to the dispatcher the same way.
        ApiResultDispatcher.handleProgress(this, quantidade, mensagem);
    }
}
