/*
 * Shows a paged, filterable list of IPS records read from the local database through IpsService,
 * and starts the network refresh and export work around that list. Lifecycle methods and callbacks
 * call listar(filtro). It clears the last-page flag and loads rows from offset 0, replacing the
 * adapter's items. The scroll listener then appends further pages of 25 as the user reaches the
 * end. Network refreshes start from atualizar and the refresh menu item, and their results come
 * back through escreverStatus, onResult and onError, which list again with the stored filter. The
 * fields isLoading, isLastPage, pagina and filtroPesquisa are shared between the scroll listener
 * and listar. onCreateView must run before any listing, because it creates the adapter and the
 * views that listar uses.
 */
package br.com.ixvetor.nr18.ips;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.nr18.terceiro.TerceiroService;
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

import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class IpsListagemFragment extends BaseFragment implements ApiInterface, ITransferencia, View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Serves as both the query limit and the step added to the offset. A page shorter than this
     * marks the end of the list.
     */
    private static final Long TAMANHO_PAGINA = 25L;
    private IpsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvItens;
    private ProgressBar pbProgresso;
    private TextView tvProgresso;
    private TextView tvListaVazia;
    private List<Ips> itens;
    private boolean isLoading;
    private boolean isLastPage;
    private String filtroPesquisa = "";
    /**
     * Holds a row offset, not a page number: the scroll listener asks for pagina + 25, so
     * successive loads use offsets 0, 25, 50 and so on.
     */
    private Long pagina = 0L;
    private Call<List<Ips>> callImportar;

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

            // isLoading blocks a second load while one is in progress, and isLastPage stops
            // loading once a short page has been appended.
            if (!isLoading && !isLastPage) {
                // Fires when the last visible row reaches the end of the list. For example, 10
                // visible children starting at position 15 in a list of 25 gives 25 >= 25.
                // pastVisibleItems >= 0 rules out -1, which findFirstVisibleItemPosition returns
                // when nothing is laid out.
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount & pastVisibleItems >= 0) {
                    // Pages only when the list already holds at least one full page, so a first
                    // load of fewer than 25 rows never asks for more.
                    if (totalItemCount >= TAMANHO_PAGINA) {
                        listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };


    /**
     * Swipe-refresh path. When offline it stops the spinner and shows a message, so the spinner
     * does not keep spinning.
     */
    private void atualizar() {
        if (!Conectividade.isConnected()) {
            swipeRefreshLayout.setRefreshing(false);
            Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.voce_esta_offline));
            return;
        }

        // Categories, third parties and supervisors are refreshed even with no project selected.
        // Sectors and IPS are refreshed only when a project is selected.
        new IpsCategoriaService(getActivity()).atualizar(false);
        new TerceiroService(getActivity()).atualizar();
        new EncarregadoService().atualizar(this);

        if (Moblean.getIdProjetoSelecionado() == null) {
            return;
        }

        carregarSetores();
        // Passes this fragment to IpsService, whose status then comes back through escreverStatus,
        // which stops the spinner.
        new IpsService(this).atualizar(false);
    }

    private void confirmarExportar() {
        // Export goes ahead when the user holds either the create or the alter permission. It
        // stops only when both checks fail.
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.IPS_CADASTRAR)
            && !Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.IPS_ALTERAR))
            return;

        // Actions are exported before IPS, and both exports report back to this fragment.
        new AcaoService().exportar(this);
        new IpsService(this).exportar();
    }

    private void exportar() {
        // IPS export needs the selected project to be exported first. Otherwise the dialog offers
        // to open ExportacaoActivity with extras asking for a project export with automatic
        // transfer, and this method returns.
        if (!Moblean.getProjetoSelecionado().isExportado()) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.projeto_ainda_nao_enviado)
                    .setMessage(R.string.envie_projeto_depois_exporte_novamente)
                    .setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), ExportacaoActivity.class);
                            intent.putExtra("tipo_exportacao", "tipo_exportacao_projeto");
                            intent.putExtra("transferencia_automatica", true);
                            IpsListagemFragment.this.startActivity(intent);
                        }
                    }).setNegativeButton(R.string.cancelar, null).show();

            return;
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemIpsFragment:exportar: ");
        confirmarExportar();
    }

    /**
     * Exports only when online and the local count of IPS pending export is above zero. Any
     * exception is logged and swallowed, so callers such as onCreateView and onActivityResult
     * never fail because of it.
     */
    private void exportarAutomaticamente() {
        try {
            if (!Conectividade.isConnected()) {
                return;
            }

            IpsService service = new IpsService();
            float qtdPendentesExportar = service.contarParaExportacao();

            if (qtdPendentesExportar <= 0) {
                return;
            }

            exportar();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void escreverStatus(TipoOperacao tipo, StatusOperacao statusOperacao, String mensagem) {
        // On success the first page is reloaded with the current filter. On failure the message is
        // logged and shown, and when offline it is only shown.
        switch (statusOperacao) {
            case SUCESSO:
                listar(filtroPesquisa);

                break;
            case FALHA:
            
                Crashlytics.log(String.format("Retorno da listagem de IPS %s", mensagem));
                Funcoes.mostrarMensagem(getActivity(), mensagem);

                break;
            case OFFLINE:
            
                Funcoes.mostrarMensagem(getActivity(), mensagem);

                break;
            default:
                break;
        }

        // Runs for every status, including those that fall to default, so the refresh spinner
        // always stops.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void listar(String filtro) {
        // Clearing isLastPage lets scroll paging resume after a filter or toggle change that had
        // reached the end earlier.
        isLastPage = false;
        listar(filtro, 0L, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The request code matches the one used when onClick starts IpsCadastroActivity. A record
        // saved there triggers an automatic export attempt.
        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_IPS) {
            if (resultCode == Activity.RESULT_OK) {
                exportarAutomaticamente();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels the import call only if it has already been executed.
        if (callImportar != null && callImportar.isExecuted())
            callImportar.cancel();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabNovo) {
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.IPS_CADASTRAR))
                return;

            startActivityForResult(new Intent(getContext(), IpsCadastroActivity.class), Preferencias.REQUEST_CODE_CADASTRO_IPS);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exportacao, menu);
        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);

        inflater.inflate(R.menu.menu_atualizar, menu);
        inflater.inflate(R.menu.menu_apenas_meus, menu);
        // Reads the adapter, so onCreateView must have created it before the menu is built.
        menu.findItem(R.id.menu_apenas_meus).setChecked(adapter.isApenasDoUsuario());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.ips_listagem_fragment, container, false);

        pbProgresso = layout.findViewById(R.id.pbProgresso);
        tvProgresso = layout.findViewById(R.id.tvProgresso);
        swipeRefreshLayout = layout.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                atualizar();
            }
        });

        rvItens = layout.findViewById(R.id.rvItens);
        adapter = new IpsAdapter(this);
        // Registered before the paging listener, so both listeners receive every scroll event.
        rvItens.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));

        // Restores the only-mine toggle from default shared preferences, defaulting to true when
        // nothing has been saved. It must be set before the first listar call, which reads it.
        adapter.setApenasDoUsuario(PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getBoolean(Preferencias.getIpsApenasUsuario(), true));
        rvItens.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        rvItens.setLayoutManager(layoutManager);
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvItens.addOnScrollListener(recyclerViewOnScrollListener);

        // The floating action button belongs to the host activity's layout, not to this fragment's
        // layout.
        FloatingActionButton fabNovo = getActivity().findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(this);

        tvListaVazia = layout.findViewById(R.id.tvListaVazia);
        tvListaVazia.setText(getResources().getString(R.string.lista_vazia_variavel, Moblean.getNomeControleDesvios()));


        // On first creation this does a full reload, refreshes the monthly targets, tries an
        // automatic export and may prompt for an app rating. On recreation it only lists local
        // data. onResume lists again in both cases.
        if (savedInstanceState == null) {
            recarregarTela("");
            carregarIpsMetaMes();
            exportarAutomaticamente();
            AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), layout);
        } else {
            listar("");
        }

        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_atualizar) {
            // Each refresh call here passes true, while the swipe path through atualizar passes
            // false or omits the flag.
            new IpsMetaMesService().atualizar(this, true);
            new IpsCategoriaService(getActivity()).atualizar(true);
            new TerceiroService(getActivity()).atualizar(true);
            new EncarregadoService().atualizar(this);
            new IpsService(this).atualizar(true);

            return true;
        } else if (itemId == R.id.menu_exportacao) {
            MyFirebaseAnalytics.logEventoFirebase("evt_ips_exportou");
            exportar();

            return true;
        } else if (itemId == R.id.menu_apenas_meus) {
            // Flips the check mark, applies it to the adapter and saves it under the same key that
            // onCreateView reads. It then reloads from offset 0 so the filter takes effect.
            item.setChecked(!item.isChecked());

            adapter.setApenasDoUsuario(item.isChecked());

            PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit()
                .putBoolean(Preferencias.getIpsApenasUsuario(), adapter.isApenasDoUsuario())
                .apply();

            listar(filtroPesquisa);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgress(int progresso, String mensagem) {
        // Both 0 and 100 hide the progress bar and text. Any value in between shows them with the
        // given message.
        if (progresso == 0 || progresso == 100) {
            pbProgresso.setVisibility(View.GONE);
            tvProgresso.setVisibility(View.GONE);
        } else {
            pbProgresso.setVisibility(View.VISIBLE);
            tvProgresso.setVisibility(View.VISIBLE);

            pbProgresso.setProgress(progresso);
            tvProgresso.setText(mensagem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with the current filter every time the fragment resumes, so records saved on
        // other screens show up.
        listar(filtroPesquisa);
    }

    @Override
    public void recarregarTela(String filtro) {
        // When online this loads sectors, shows the local list at once, turns the spinner on and
        // starts the network refresh. When offline it only lists local data.
        if (Conectividade.isConnected()) {
            carregarSetores();
            listar(filtro);
            swipeRefreshLayout.setRefreshing(true);
            atualizar();
        } else {
            listar(filtro);
        }
    }

    /**
     * Loads one page from the local database. With substituir true it replaces the adapter's
     * items. With false it appends them and sets isLastPage when the page is short. For example,
     * offset 25 returning 10 rows sets isLastPage, which stops further scroll loads.
     */
    private void listar(String filtro, Long pagina, boolean substituir) {
        isLoading = true;

        filtroPesquisa = filtro;

        try {
            IpsService ipsService = new IpsService();
            itens = ipsService.listarComContadores(filtroPesquisa, adapter.isApenasDoUsuario(), pagina, TAMANHO_PAGINA);
            // The offset is stored only after the query succeeds, so after a SQLException the next
            // scroll retries the same page.
            this.pagina = pagina;

            if (substituir) {
                adapter.setItens(itens);
            } else {
                // Appends to the list the adapter returns, so that list must be non-null and
                // mutable.
                adapter.getItens().addAll(itens);

                if (itens.size() < TAMANHO_PAGINA) {
                    isLastPage = true;
                }
            }

        } catch (SQLException ex) {
            Crashlytics.logException(ex);

        } finally {
            // Clears the loading flag and notifies the adapter even when the query failed, so
            // paging is not left blocked.
            isLoading = false;

            if (!substituir) {
                adapter.getItemCount();
            }

            adapter.notifyDataSetChanged();
        }

        // The empty label is shown when the adapter's list is null or empty.
        if (adapter.getItens() == null || adapter.getItens().isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    private void carregarIpsMetaMes() {
        new IpsMetaMesService().atualizar(this);
    }

    private void carregarSetores() {
        new SetorService().atualizar(this, null);
    }

    private void mostrarNotificacao(Activity contexto, String texto, boolean enviando) {
        Funcoes.mostrarNotificacaoExportacao(contexto, R.string.notificacoes_atualizacao_id, "Exportando IPS", texto, enviando, TipoNotificacao.EXPORTACAO_IPS);
    }

    @Override
    public void onError(Throwable t, Response response) {
        // Passes both the throwable and the response to the shared dispatcher along with this
        // fragment.
        ApiResultDispatcher.handleResponseOrError(this, t, response);
    }

    @Override
    public void onResult(String result) {
        // Reloads the first page with the current filter. The content of result is not read.
        this.listar(filtroPesquisa);
    }
}
