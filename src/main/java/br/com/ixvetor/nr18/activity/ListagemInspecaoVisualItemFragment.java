/*
 * Lists visual inspection items page by page, ten rows at a time, through
 * InspecaoVisualItemService. It adds infinite scroll, swipe-to-refresh, a toggle for completed
 * items and a menu action that flags open items for export again. listar(String) resets paging and
 * loads from offset 0. The scroll listener then appends the next page when the last row shows,
 * tracking the offset in pagina and guarded by isLoading and isLastPage. Swiping, or
 * recarregarTela while connected, starts a ThreadImportacao import. Status reports arrive through
 * escreverStatus, which relists on success and stops the spinner. The fragment passes itself to
 * the services and the import thread, and its ApiInterface callbacks go to ApiResultDispatcher.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.RotaItemAdapter;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.cliente.ClienteParametroService;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.nr18.inspecao_visual.InspecaoVisualItemService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.norma.NormaService;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.nr18.threads.ThreadImportacao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class ListagemInspecaoVisualItemFragment extends BaseFragment implements View.OnClickListener, ApiInterface{

    /**
     * Page size as a Long, so it adds directly to the offset in pagina and compares with row
     * counts.
     */
    private static final Long TAMANHO_PAGINA = 10l;

    private TextView tvListaVazia;
    private RecyclerView rvItens;
    private RotaItemAdapter adapter;
    private String filtroPesquisa;
    private List<RotaSegurancaItem> itens;
    private InspecaoVisualItemService service;
    /**
     * Passed to every service query. It starts false and flips when the menu_mostrar_concluidos
     * item is checked.
     */
    private boolean mostrarConcluidos;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the row offset of the last loaded page, not a page number: 0, 10, 20 and so on.
     */
    private Long pagina = 0l;
    /**
     * True while listar is querying, which stops the scroll listener from starting another load.
     */
    private boolean isLoading;
    /**
     * Set when an appended page returns fewer than ten rows, and reset by listar(String) for each
     * new listing.
     */
    private boolean isLastPage;
    private SwipeRefreshLayout swipeRefreshLayout;

    public ListagemInspecaoVisualItemFragment() {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    private void atualizarRotas() {
        // The import runs on its own thread and receives this fragment as its callback target.
        new Thread(new ThreadImportacao(this, "importar_rota_seguranca")).start();
        MyFirebaseAnalytics.logEventoFirebase("evt_insp_visu_importou");
    }

    public void carregarChecklists() {
        NormaService normaService = new NormaService();
        normaService.atualizar(this);

        ChecklistService checklistService = new ChecklistService();
        checklistService.atualizar(this);
    }

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String mensagem) {

        // The FALHA, OFFLINE and SUCESSO branches each stop the spinner started by a swipe or by
        // recarregarTela. Other statuses leave it running.
        switch (statusOperacao) {
            case FALHA:
                Funcoes.mostrarMensagem(getActivity(), mensagem);
                // Only failures are also logged to Crashlytics, with the message included.
                Crashlytics.log(String.format("Retorno da listagem de inspeção visual %s", mensagem));
                swipeRefreshLayout.setRefreshing(false);
                break;
            case OFFLINE:
                Funcoes.mostrarMensagem(getActivity(), mensagem);
                swipeRefreshLayout.setRefreshing(false);
                break;
            case SUCESSO:
                // On success the list reloads from offset 0 with the stored filter, so imported
                // rows appear.
                listar(filtroPesquisa);
                swipeRefreshLayout.setRefreshing(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void listar(String filtroPesquisa) {
        // Clearing this lets scrolling fetch more pages again after a new search or toggle.
        isLastPage = false;
        // A null filter falls back to the last one stored. Offset 0 with limpar=true replaces the
        // adapter contents.
        listar(filtroPesquisa == null ? this.filtroPesquisa : filtroPesquisa, 0l, true);
    }

    public void marcarTodosComoAlterados() {
        // Only open items are touched, across every page of the current listing. Each one is
        // reloaded from the DAO, given the current time as its version and flagged as not exported.
        List<RotaSegurancaItem> todos = new ArrayList<>();
        try {
            todos = service.listar(filtroPesquisa, mostrarConcluidos, 0l, Long.MAX_VALUE);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        for (RotaSegurancaItem rotaItem : todos) {
            if (rotaItem.getAberto()) {
                // Each item is reloaded by id, and that DAO copy is the one changed and saved, not
                // the listed row.
                RotaSegurancaItem item = new RotaSegurancaItemDao().localizarPorId(rotaItem.getId());
                item.setVersao(System.currentTimeMillis());
                item.setExportado(false);
                new RotaSegurancaItemDao().salvar(item);
            }
        }
        // Relisting from offset 0 shows the saved flags but drops any pages appended by scrolling.
        listar(filtroPesquisa);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNovo) {
            // The new-item and signature buttons both require a selected project and stop with a
            // message otherwise.
            if (Moblean.getIdProjetoSelecionado() == null) {
                Funcoes.mostrarMensagem(getActivity(), getString(R.string.antes_de_realizar_acao_selecione_projeto));
                return;
            }
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.INSPECAO_VISUAL_CADASTRAR))
                return;
            // When ChecklistService reports no records, normas and checklists are requested before
            // the form is opened.
            if (!new ChecklistService().temRegistro())
                carregarChecklists();
            Intent intent = new Intent(getActivity(), CadastroRotaSegurancaItemActivity.class);
            intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(Moblean.getIdProjetoSelecionado()));
            startActivity(intent);
        } else if (v.getId() == R.id.tvListaVazia) {
            // The empty-list text opens a fixed web address through ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=tf_XrOPxGjQ&list=PLDczC6QDDt8XL_BPa9aCS1_6x8kzc-L_O&index=4"));
            startActivity(intent);
        } else if (v.getId() == R.id.btnAssinatura) {
            if (Moblean.getIdProjetoSelecionado() == null) {
                Funcoes.mostrarMensagem(getActivity(), getString(R.string.antes_de_realizar_acao_selecione_projeto));
                return;
            }
            Intent intent = new Intent(getActivity(), ListagemInspecaoVisualActivity.class);
            intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(Moblean.getIdProjetoSelecionado()));
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Three menu resources are merged into one menu. The completed-items check is restored
        // from the field so it matches again whenever the menu is rebuilt.
        inflater.inflate(R.menu.exportacao, menu);
        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);
        inflater.inflate(R.menu.menu_listagem_rota_seguranca_item, menu);
        MenuItem item = menu.findItem(R.id.menu_mostrar_concluidos);
        item.setChecked(mostrarConcluidos);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ConstraintLayout rootView = (ConstraintLayout) inflater.inflate(R.layout.fragment_listagem_inspecao_visual_item, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                atualizarRotas();
            }
        });
        service = new InspecaoVisualItemService();
        rvItens = (RecyclerView) rootView.findViewById(R.id.rvRotas);
        // The cast requires the host to be PrincipalActivity, otherwise a ClassCastException is
        // thrown. This listener gets that activity's layout and the swipe layout.
        rvItens.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(((PrincipalActivity) getActivity()).layout, swipeRefreshLayout));
        adapter = new RotaItemAdapter(this);
        rvItens.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        rvItens.setLayoutManager(layoutManager);
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // This second listener drives the paging.
        rvItens.addOnScrollListener(recyclerViewOnScrollListener);
        tvListaVazia = rootView.findViewById(R.id.tvListaVazia);
        tvListaVazia.setOnClickListener(this);
        ((FloatingActionButton) rootView.findViewById(R.id.btnNovo)).setOnClickListener(this);
        ((FloatingActionButton) rootView.findViewById(R.id.btnAssinatura)).setOnClickListener(this);

        // The network reload runs only on a fresh creation. After recreation, onResume still
        // relists from local data.
        if (savedInstanceState == null) {
            recarregarTela(filtroPesquisa);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_marcar_todos_alterados:
                marcarTodosComoAlterados();
                return true;
            case R.id.menu_exportacao:
                MyFirebaseAnalytics.logEventoFirebase("evt_insp_visu_exportou");
                Intent intent = new Intent(getActivity(), ExportacaoActivity.class);
                intent.putExtra("tipo_exportacao", "tipo_exportacao_rota");
                intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(Moblean.getIdProjetoSelecionado()));
                startActivity(intent);
                return true;
            case R.id.menu_mostrar_concluidos:
                // The check mark is toggled by hand, the new state is stored, and the list reloads
                // from offset 0.
                item.setChecked(!item.isChecked());
                mostrarConcluidos = item.isChecked();
                listar(filtroPesquisa);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Relists from offset 0 on every return, for example after an item is created, before
        // super.onResume runs.
        listar(filtroPesquisa);
        super.onResume();
    }

    @Override
    public void recarregarTela(String filtroPesquisa) {
        // Online, this refreshes setores, checklists and encarregados, shows the local list, turns
        // the spinner on, starts the import and loads two client parameters. Offline, it only
        // lists local data.
        if(Conectividade.isConnected()) {
            carregarSetores();
            carregarChecklists();
            carregarEncarregados();

            // Local rows show at once, and a successful import relists again through
            // escreverStatus.
            listar(filtroPesquisa);
            swipeRefreshLayout.setRefreshing(true);
            atualizarRotas();
            new ClienteParametroService(getActivity()).carregar(ClienteParametro.CRIAR_COMENTARIO_AUTOMATICO_INS_VISUAL, true);
            new ClienteParametroService(getActivity()).carregar(ClienteParametro.TIPO_APONTAMENTO_INSPECAO_VISUAL, true);
        }else{
            listar(filtroPesquisa);
        }
    }

    /**
     * The second argument is a row offset, and it is stored in pagina.
     * limpar=true replaces the adapter contents and updates the empty-list view. limpar=false
     * appends rows without touching that view.
     */
    public void listar(String filtrar, Long offset, boolean limpar) {
        // Set before the query and cleared in finally, so a SQLException does not leave scrolling
        // blocked.
        isLoading = true;
        this.filtroPesquisa = filtrar;
        try {
            itens = service.listar(filtrar, mostrarConcluidos, offset, ListagemInspecaoVisualItemFragment.TAMANHO_PAGINA);
            // Updated only after a successful query, so a failed page is requested again at the
            // same offset on the next scroll.
            this.pagina = offset;
            if (limpar) {
                adapter.setRotasSegurancaItem(itens);
                adapter.notifyDataSetChanged();
                if (itens == null || itens.isEmpty()) {
                    tvListaVazia.setVisibility(View.VISIBLE);
                } else {
                    tvListaVazia.setVisibility(View.GONE);
                }
            } else {
                // For example, 10 shown rows plus 10 new ones give notifyItemRangeInserted(10,
                // 10).
                int previousIndex = adapter.getItemCount();
                adapter.getRotaItens().addAll(itens);
                adapter.notifyItemRangeInserted(previousIndex, itens.size());
                // A short page, such as 7 rows, marks the end. A full page of exactly 10 leaves
                // the flag false, so the next scroll queries, gets 0 rows, and sets it then.
                if (itens.size() < TAMANHO_PAGINA) {
                    isLastPage = true;
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            isLoading = false;
        }
    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            if (!isLoading && !isLastPage) {
                // Loads when the last row is visible. For example, with 10 rows, first visible 4
                // and 6 visible, 4 + 6 >= 10, so the offset pagina + 10 is requested. The check
                // firstVisibleItemPosition >= 0 skips RecyclerView.NO_POSITION (-1), and the size
                // check skips a first page shorter than ten rows.
                if ((visibleItemCount + firstVisibleItemPosition >= totalItemCount)
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= TAMANHO_PAGINA) {
                    listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
                }
            }

        }
    };

    public void recarregarTela() {
        // The overload without arguments reuses the stored filter.
        recarregarTela(filtroPesquisa);
    }

    private void carregarEncarregados() {
        EncarregadoService encarregadoService = new EncarregadoService();
        encarregadoService.atualizar(this);
    }

    private void carregarSetores() {
        SetorService setorService = new SetorService();
        // Setores are requested for the currently selected project only.
        setorService.atualizar(this, Moblean.getIdProjetoSelecionado());
    }

    @Override
    public void onError(Throwable t, Response response) {
        ApiResultDispatcher.handleResponseOrError(this, t, response);
    }

    @Override
    public void onProgress(int progress, String message) {
        ApiResultDispatcher.handleProgress(this, progress, message);
    }

    @Override
    public void onResult(String result) {
        ApiResultDispatcher.logResponseBody(this, result);
    }
}
