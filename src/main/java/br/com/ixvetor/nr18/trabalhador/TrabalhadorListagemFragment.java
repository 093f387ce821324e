/*
 * Shows the locally stored workers of the selected project in a RecyclerView, loaded from
 * TrabalhadorService in blocks of 25 as the user scrolls. A swipe, or a first creation with a
 * connection, starts a server sync of occupations, third parties, PPE groups and workers. Results
 * return through the ApiInterface callbacks escreverStatus, onResult, onProgress and onError,
 * which hide the refresh spinner and reload the list from the start. The menu exports workers, or
 * first sends the project if it has not been sent, and starts worker updates for one or all
 * projects. isLoading, isLastPage, pagina and filtroPesquisa are shared between the scroll
 * listener and the private listar.
 */
package br.com.ixvetor.nr18.trabalhador;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseFragment;
import br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.epi.EmployeePpeGroupService;
import br.com.ixvetor.nr18.epi.PpeGroupService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoService;
import br.com.ixvetor.nr18.terceiro.TerceiroService;
import br.com.ixvetor.nr18.threads.ThreadImportacao;
import br.com.ixvetor.onsafety.cbo.dao.OcupacaoDao;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.util.List;

import retrofit2.Response;

public class TrabalhadorListagemFragment extends BaseFragment implements ApiInterface, View.OnClickListener, DialogInterface.OnCancelListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvItens;
    private TrabalhadorAdapter adapter;
    private TrabalhadorService service;
    private List<Trabalhador> itens;
    private String filtroPesquisa;
    private Long pagina = 0L;
    private ProgressBar pbProgresso;
    private TextView tvProgresso;
    private TextView tvListaVazia;
    /**
     * isLastPage is set only by the append path and reset by the public listar; together with
     * isLoading it stops the scroll listener from requesting more rows.
     */
    private boolean isLoading, isLastPage;
    private LinearLayoutManager layoutManager;
    /**
     * Block size for local queries. It also sets the step of pagina, which works as a row offset
     * rather than a page number.
     */
    private static final Long TAMANHO_PAGINA = 25L;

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
                // More rows are requested only when the last item is visible and the list holds at
                // least one full block. So a first load of fewer than 25 rows never triggers
                // paging.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= TAMANHO_PAGINA) {
                    // Offsets grow in steps of 25: 0, then 25, then 50. The same filter is passed
                    // again and rows are appended instead of replacing the list.
                    listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
                }
            }
        }
    };

    private void atualizarOcupacoes() {
        // Occupations are imported only when the local table is empty, on a plain background
        // thread that reports back to this fragment.
        if (!new OcupacaoDao().temRegistro()) {
            new Thread(new ThreadImportacao(this, "importar_ocupacao")).start();
        }
    }

    private void confirmarExportar() {
        Log.i(Moblean.PACOTE_MOBLEAN, "TrabalhadorListagemFragment:confirmarExportar: ");
        // Exports both workers and their PPE groups, and both report their status back to this
        // fragment.
        service.exportar(this);
        new EmployeePpeGroupService().export(this);
    }

    private void exportar() {
        // Workers are not exported while the selected project itself is unsent. The dialog instead
        // opens the project export screen with automatic transfer turned on.
        if (Moblean.getProjetoSelecionado().isExportado() == false) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.projeto_ainda_nao_enviado)
                    .setMessage(R.string.envie_projeto_depois_exporte_novamente)
                    .setPositiveButton(R.string.enviar, (dialog, which) -> {
                        Intent it = new Intent(getActivity(), ExportacaoActivity.class);
                        it.putExtra("tipo_exportacao", "tipo_exportacao_projeto");
                        it.putExtra("transferencia_automatica", true);
                        startActivity(it);
                    })
                    .setNegativeButton(R.string.cancelar, null)
                    .show();
            return;
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemTrabalhadorFragment:exportar: ");
        confirmarExportar();
    }

    /**
     * Starts all sync requests without waiting for each other. Only the worker sync, which runs
     * last, is given the "trabalhador" role here.
     */
    protected void atualizar() {
        new OcupacaoProjetoService(getActivity()).atualizar();
        new TerceiroService(getActivity()).atualizar();
        new PpeGroupService().update(this);
        new EmployeePpeGroupService().update(this);
        atualizarOcupacoes();
        service.atualizar(this, "trabalhador");
    }

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String msg) {
        // Each handled status stops the refresh spinner; only SUCESSO reloads the list.
        switch (statusOperacao) {
            case SUCESSO:
                listar("");
                swipeRefreshLayout.setRefreshing(false);
                break;
            case FALHA:
                Funcoes.mostrarMensagem(getActivity(), msg);
                Crashlytics.log(String.format("Retorno da listagem de Trabalhador %s", msg));
                swipeRefreshLayout.setRefreshing(false);
                break;
            case OFFLINE:
                Funcoes.mostrarMensagem(getActivity(), msg);
                swipeRefreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public void listar(String filtroPesquisa) {
        // A fresh listing clears the last-page flag so scrolling can page again after a filter
        // change or a sync.
        isLastPage = false;
        listar(filtroPesquisa, 0L, true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (service != null) {
            service.onCancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Creating a worker requires a selected project and the create permission; the permission
        // check shows its own alert when it fails.
        if (v.getId() == R.id.fabNovo) {
            if (Moblean.getIdProjetoSelecionado() == null) {
                Funcoes.mostrarMensagem(getActivity(), getString(R.string.antes_de_realizar_acao_selecione_projeto));
                return;
            }
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.TRABALHADOR_CADASTRAR)) {
                return;
            }
            Intent it = new Intent(getActivity(), CadastroFuncionarioActivity.class);
            startActivity(it);
        } else if (v.getId() == R.id.tvListaVazia) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://atendimento.example/como-cadastro-trabalhadores-pelo-app"));
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.exportacao, menu);
        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);
        inflater.inflate(R.menu.menu_atualizar, menu);
        inflater.inflate(R.menu.menu_atualizar_todos, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.trabalhador_listagem_fragment, container, false);
        service = new TrabalhadorService();
        pbProgresso = (ProgressBar) layout.findViewById(R.id.pbProgresso);
        tvProgresso = (TextView) layout.findViewById(R.id.tvProgresso);

        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                atualizar();
            }
        });
        rvItens = (RecyclerView) layout.findViewById(R.id.rvItens);

        adapter = new TrabalhadorAdapter(getActivity());
        rvItens.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));
        rvItens.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        rvItens.setLayoutManager(layoutManager);
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rvItens.addOnScrollListener(recyclerViewOnScrollListener);
        FloatingActionButton fabNovo = (FloatingActionButton) getActivity().findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(this);

        tvListaVazia = layout.findViewById(R.id.tvListaVazia);
        tvListaVazia.setOnClickListener(this);

        // On first creation a full sync and the app rating prompt run; after recreation only the
        // local list is shown.
        if (savedInstanceState == null) {
            this.recarregarTela("");
            AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), layout);
        } else {
            this.listar("");
        }

        return layout;
    }

    @Override
    public void onError(Throwable t, Response response) {
        // A thrown error takes precedence over an HTTP response, and either way the refresh
        // spinner stops.
        if (t != null) {
            BaseAPI.handleOnFailure(getActivity(), t);
        } else if (response != null) {
            BaseAPI.handleGenericResponse(getActivity(), response);
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_exportacao:
                MyFirebaseAnalytics.logEventoFirebase("evt_trabalhador_exportou");
                exportar();
                return true;
            case R.id.menu_atualizar:
                // Both items pass true and the "trabalhador" role; only the last argument differs,
                // FALSE for the single update and TRUE for the "update all" item.
                new TrabalhadorService().atualizar(this, true, "trabalhador", Boolean.FALSE);
                return true;
            case R.id.menu_atualizar_todos:
                new TrabalhadorService().atualizar(this, true, "trabalhador", Boolean.TRUE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgress(int percent, String msg) {
        // The bar is shown only for values strictly between 0 and 100, so a report of 0 or 100
        // hides both the bar and the text.
        if (percent != 0 && percent != 100) {
            pbProgresso.setVisibility(View.VISIBLE);
            tvProgresso.setVisibility(View.VISIBLE);
            pbProgresso.setProgress(percent);
            tvProgresso.setText(msg);
        } else {
            pbProgresso.setVisibility(View.GONE);
            tvProgresso.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(String msg) {
        listar("");
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        listar("");
    }

    @Override
    public void recarregarTela(String filtroPesquisa) {
        // Online, the spinner starts and the sync runs while the current local data is listed at
        // once; the callbacks relist it once the sync finishes.
        if (Conectividade.isConnected()) {
            swipeRefreshLayout.setRefreshing(true);
            atualizar();
            listar(filtroPesquisa);
        } else {
            listar(filtroPesquisa);
        }
    }

    /**
     * Loads rows from offset pagina. With limpar set it replaces the adapter list; otherwise it
     * appends them and marks the last page when fewer than 25 come back.
     */
    private void listar(String filtroPesquisa, Long pagina, boolean limpar) {
        isLoading = true;
        this.filtroPesquisa = filtroPesquisa;
        try {
            itens = service.listar(filtroPesquisa, pagina, TAMANHO_PAGINA);
            // The offset is kept only after a successful query, so after an SQLException the next
            // scroll retries the same offset.
            this.pagina = pagina;
            if (limpar) {
                adapter.setItens(itens);
            } else {
                adapter.getItens().addAll(itens);
                if (itens.size() < TAMANHO_PAGINA) {
                    isLastPage = true;
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            isLoading = false;
            if (!limpar) {
                adapter.getItemCount();
            }

            // Runs even when the query failed, so the view always matches the adapter list.
            adapter.notifyDataSetChanged();
        }

        // The empty-list text, which links to help, is shown whenever the adapter ends up with no
        // rows.
        if (adapter.getItemCount() > 0) {
            tvListaVazia.setVisibility(View.GONE);
        } else {
            tvListaVazia.setVisibility(View.VISIBLE);
        }
    }

}
