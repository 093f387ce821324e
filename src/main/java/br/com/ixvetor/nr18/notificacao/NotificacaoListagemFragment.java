/*
 * Shows the logged user's stored notifications in a paged RecyclerView and keeps them in step with
 * the server. Local reads go through NotificacaoService.listar with a row offset and a page size
 * of 25. Swipe-to-refresh or a fresh creation starts a background import through
 * NotificacaoService.atualizar. Its outcome comes back through the ApiInterface callbacks, which
 * reload the list from offset 0 and stop the refresh spinner. On a fresh creation while online,
 * read notifications not yet sent are also exported.
 */
package br.com.ixvetor.nr18.notificacao;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseFragment;
import br.com.ixvetor.nr18.activity.PrincipalActivity;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class NotificacaoListagemFragment extends BaseFragment  implements View.OnClickListener, ApiInterface {

    /**
     * Rows per page. It is also the minimum item count before scrolling loads more, and an
     * appended page with fewer rows than this is taken as the last one.
     */
    private  static final Long TAMANHO_PAGINA = 25L;

    private NotificacaoService notificacaoService;
    private NotificacaoAdapter adapter;
    private List<Notificacao> itens;

    private Dao<Notificacao, UUID> dao;


    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView rvItens;

    private LinearLayoutManager layoutManager;

    private TextView tvListaVazia;

    private String filtroPesquisa;
    /**
     * Row offset of the last page loaded, not a page number: it steps 0, 25, 50 as more rows are
     * appended.
     */
    private Long pagina = 0L;

    /**
     * isLoading keeps scroll events from starting a second load during one. isLastPage is set when
     * an appended page comes back short and cleared by listar(String).
     */
    private boolean isLoading;
    private boolean isLastPage;

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            if (!isLoading && !isLastPage) {
                // Loads more when the last visible row reaches the end. For example, with 25
                // items, first visible 18 and 7 visible, 18 + 7 = 25 >= 25, so rows are fetched at
                // offset 0 + 25 = 25 and appended. A list shorter than one page never pages.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= TAMANHO_PAGINA) {
                    listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = (CoordinatorLayout) inflater.inflate(R.layout.notificacao_fragment, container, false);

        notificacaoService = new NotificacaoService();

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                atualizar();
            }
        });

        rvItens = view.findViewById(R.id.rvItens);

        adapter = new NotificacaoAdapter(this);

        rvItens.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));

        rvItens.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity());
        rvItens.setLayoutManager(layoutManager);
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        rvItens.addOnScrollListener(recyclerViewOnScrollListener);

        tvListaVazia =  view.findViewById(R.id.tvListaVazia);
        if(tvListaVazia != null){
            tvListaVazia.setOnClickListener(this);
        }

        // A fresh creation shows local rows, then starts a server sync and an export attempt; a
        // recreated view only reloads from the local database.
        if (savedInstanceState == null) {
            recarregarTela("");
            exportarAutomaticamente();
        }else {
            listar("");
        }


        return view;
    }

    /**
     * Exports only when online and at least one read, unexported notification exists; any
     * exception, including a database error while counting, is logged and dropped.
     */
    private void exportarAutomaticamente() {
        try {

            if(!Conectividade.isConnected()){
                return;
            }

            float count = new NotificacaoService().contarParaExportacao();

            if(count <= 0){
                return;
            }

            exportar();

        }catch (Exception ex){
            Crashlytics.logException(ex);
        }
    }

    /**
     * Offline, the spinner is stopped and a message shown; otherwise the service queues the import
     * and reports back through this fragment's ApiInterface methods.
     */
    public void atualizar(){
        if(!br.com.ixvetor.utils.Conectividade.isConnected()){
            swipeRefreshLayout.setRefreshing(false);
            Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.voce_esta_offline));
            return;
        }

        notificacaoService.atualizar(NotificacaoListagemFragment.this);
    }

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao status, String mensagem){
        // Every handled status stops the spinner; only SUCCESS reloads, from offset 0 with no
        // filter.
        switch (status){
            case SUCESSO:
                listar("");
                swipeRefreshLayout.setRefreshing(false);
                break;
            case OFFLINE:
                Funcoes.mostrarMensagem(getActivity(), mensagem);
                swipeRefreshLayout.setRefreshing(false);
                break;
            case FALHA:
                Funcoes.mostrarMensagem(getActivity(), mensagem);
                Crashlytics.log(String.format("Retorno da listagem de Notificação %s", mensagem));
                swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void listar(String filtroPesquisa) {
        // A new listing starts again at offset 0 and replaces the adapter contents, so paging is
        // re-enabled here.
        isLastPage = false;
        listar(filtroPesquisa, 0L, true);
    }

    /**
     * With limparListagem the fetched page replaces the adapter list; otherwise it is appended,
     * and a page under 25 rows (an empty one too) stops further paging. On SQLException the error
     * is logged, itens and pagina keep their earlier values, and the adapter is still refreshed.
     */
    private void listar(String filtroPesquisa, Long pagina, boolean limparListagem) {
        isLoading = true;
        this.filtroPesquisa = filtroPesquisa;

        try {
            this.itens = notificacaoService.listar(filtroPesquisa, pagina, TAMANHO_PAGINA);
            this.pagina = pagina;

            if(limparListagem){
                adapter.setNotificacoes(this.itens);
                adapter.notifyDataSetChanged();

                if(this.itens != null && !this.itens.isEmpty()){
                    tvListaVazia.setVisibility(View.GONE);
                }else {
                    tvListaVazia.setVisibility(View.VISIBLE);
                }
            }else {
                // Position where the appended rows begin, read before addAll changes the count.
                int positionStart = adapter.getItemCount();

                adapter.getNotificacoes().addAll(this.itens);

                adapter.notifyItemInserted(positionStart);

                if(this.itens.size() < TAMANHO_PAGINA){
                    isLastPage = true;
                }
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            isLoading = false;

            if(!limparListagem){
                adapter.getItemCount();
            }

            // Queues one more full refresh on the view's message queue, to run after the current
            // callback returns.
            rvItens.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        adapter.notifyDataSetChanged();

        // Appending never shows the empty label; a replacing load shows it only when no rows came
        // back.
        if(!limparListagem || (this.itens != null && !this.itens.isEmpty())){
            tvListaVazia.setVisibility(View.GONE);
        }else {
            tvListaVazia.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the empty label asks the host to refresh its notification icons; the cast
        // requires the host to be a PrincipalActivity.
        if(getActivity() != null){
            ((PrincipalActivity)getActivity()).atualizarIconesNotificacoes();
        }

    }

    public void exportar() {
        confirmarExportar();
    }

    /**
     * The service is built with the activity so it can show messages. The list reloads right after
     * the send requests are queued, not after their responses.
     */
    private void confirmarExportar() {

        NotificacaoService service = new NotificacaoService(getActivity());

        service.exportar();

        listar("");
    }

    @Override
    public void onProgress(int progress, String mensagem) {
        ApiResultDispatcher.handleProgress(this, progress, mensagem);
    }

    @Override
    public void onError(Throwable throwable, Response response) {
        // A transport failure takes precedence over an unsuccessful response; either way the
        // spinner stops.
        if(throwable != null){
            BaseAPI.handleOnFailure(getActivity(), throwable);
        } else if (response != null) {
            BaseAPI.handleGenericResponse(getActivity(), response);
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResult(String id) {
        listar("");

        if(getActivity() != null){
            ((PrincipalActivity)getActivity()).atualizarIconesNotificacoes();
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void recarregarTela(String filtro) {
        if(Conectividade.isConnected()){
            listar(filtro);

            if (swipeRefreshLayout != null){
                swipeRefreshLayout.setRefreshing(true);
            }

            atualizar();
        }else {
            listar(filtro);
        }
    }
}
