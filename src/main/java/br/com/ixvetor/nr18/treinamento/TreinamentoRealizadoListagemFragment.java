/*
 * Shows the completed trainings of the selected project as a paged list read from the local
 * database, or DDS talks when the fragment is built with the DDS flag, and keeps that database in
 * step with the server. Pull-to-refresh and a first start run atualizar, which refreshes related
 * data and then downloads trainings page by page with atualizarTreinamento, writing each page in
 * one ORMLite batch and finally saving a new version timestamp in shared preferences. The private
 * listar reads the local list in slices of TAMANHO_PAGINA: the first slice replaces the adapter
 * contents, and later slices, requested by the scroll listener, are appended. The fields
 * isLoading, isLastPage, pagina and filtroPesquisa are shared between listar and that listener.
 * Creating or editing an entry opens the registration activity, and a successful return triggers
 * an automatic export when online.
 */
package br.com.ixvetor.nr18.treinamento;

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
import br.com.ixvetor.nr18.cidade.CidadeService;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoService;
import br.com.ixvetor.nr18.terceiro.TerceiroService;
import br.com.ixvetor.nr18.threads.ThreadImportacao;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.onsafety.cbo.dao.OcupacaoDao;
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

public class TreinamentoRealizadoListagemFragment extends BaseFragment implements ApiInterface, View.OnClickListener, DialogInterface.OnCancelListener, TreinamentoRealizadoAdapter.OnItemClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TreinamentoRealizadoAdapter adapter;
    private TextView tvListaVazia;
    /**
     * Holds only the last slice returned by the service, not the whole list shown; the adapter
     * holds the accumulated items.
     */
    private List<TreinamentoRealizadoTrabalhador> itens;
    private LinearLayoutManager layoutManager;
    /**
     * Filter of the most recent listar call, reused when the list is reloaded after a sync, a
     * toggle, scrolling or an API result.
     */
    private String filtroPesquisa;
    private TrabalhadorService trabalhadorService;
    /**
     * isLoading keeps the scroll listener from asking for a slice while one is being read;
     * isLastPage is set once an appended slice comes back shorter than TAMANHO_PAGINA and is
     * cleared by the public listar.
     */
    private boolean isLoading, isLastPage;
    /**
     * Rows per local slice; also the minimum item count before the scroll listener asks for more
     * rows.
     */
    private static final Long TAMANHO_PAGINA = Long.valueOf(25);
    /**
     * Offset of the last slice loaded, not a page index: it advances by TAMANHO_PAGINA, so it goes
     * 0, 25, 50.
     */
    private Long pagina = 0L;
    /**
     * Switches permissions, the intent action and the service query between DDS and ordinary
     * trainings; only the one-argument constructor sets it.
     */
    private boolean typeDds;
    /**
     * Kept so onCancel can abort the download in flight.
     */
    private Call<PageableResponse<TreinamentoRealizado>> callImportar;
    private Call<Void> callExportar;

    public TreinamentoRealizadoListagemFragment() {

    }

    /**
     * Starts a server sync; without a connection it only stops the spinner. Otherwise it refreshes
     * workers and trainings, then reads the stored version. If that version lies less than five
     * seconds before now, the sync is treated as forced and 0 is sent instead: a stored 10000
     * against a current 13000 differs by 3000 and resets to 0. The current time becomes the
     * version saved after the last page is stored.
     */
    private void atualizar() {

        if (!Conectividade.isConnected()) {

            swipeRefreshLayout.setRefreshing(false);

            return;
        }

        atualizarTrabalhadores();

        carregarTreinamentos();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

        long versao = prefs.getLong(Preferencias.getParametroVersaoTreinamentoRealizadoProjeto(), 0);

        long dataAtual = System.currentTimeMillis();

        if (dataAtual - versao < 5000) {

            Log.i(Moblean.PACOTE_MOBLEAN, "Atualização forçada de Treinamentos");

            versao = 0L;
        }

        atualizarTreinamento(0, Moblean.getIdProjetoSelecionado(), versao, dataAtual);
    }

    /**
     * Downloads one server page of up to 100 trainings for the project, filtered by versao, and
     * calls itself with pagina + 1 until getTotalPages is reached. novaVersao is written only
     * after the last page, so an error on any page leaves the old version in place for the next
     * sync. The fields string asks for client, workers, instructors, signatures, photos and dates
     * nested in the same response.
     */
    private void atualizarTreinamento(final int pagina, final UUID idProjeto, final Long versao, final Long novaVersao) {

        if (!Conectividade.isConnected()) {

            swipeRefreshLayout.setRefreshing(false);

            Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.voce_esta_offline));

            return;

        }

        Log.i(Moblean.PACOTE_MOBLEAN, "TreinamentoRealizadoListagemFragment:atualizar: versao " + versao);

        TreinamentoRealizadoAPI treinamentoRealizadoAPI = BaseAPI.getClient().create(TreinamentoRealizadoAPI.class);

        // Start time, used only for the load-time message in onResponse.
        final Long tempo = System.currentTimeMillis();

        callImportar = treinamentoRealizadoAPI.listar(idProjeto, versao, 100, pagina, "*,cliente{id},treinamentoCodigo{codigo},modelo{id},cidade{id},trabalhadores{*,trabalhador{id},trabalhadorDatas{*,assinatura{*,biometria{id}}}},instrutores{*,instrutor{id},assinatura{*,biometria{id}}},fotos{*},datas{*}", "versao");

        callImportar.enqueue(new Callback<PageableResponse<TreinamentoRealizado>>() {

            @Override public void onFailure(Call<PageableResponse<TreinamentoRealizado>> call, Throwable t) {

                swipeRefreshLayout.setRefreshing(false);

                String textNotificacao = BaseAPI.handleOnFailure(getActivity(),t);

                mostrarNotificacao(String.format("%s. Falha ao carregar Treinamentos", textNotificacao), true);

            }

            @Override
            public void onResponse(Call<PageableResponse<TreinamentoRealizado>> call, final Response<PageableResponse<TreinamentoRealizado>> response) {

                System.out.println(String.format("Carregou em %s ms", (System.currentTimeMillis() - tempo)));

                if (!response.isSuccessful()) {

                    swipeRefreshLayout.setRefreshing(false);

                    String textNotificacao = BaseAPI.handleGenericResponse(getActivity(),response);

                    mostrarNotificacao(String.format("%s. Falha ao carregar Treinamentos", textNotificacao), true);

                    return;
                }

                final PageableResponse<TreinamentoRealizado> pageableResponse = response.body();

                if (pageableResponse != null && !pageableResponse.isEmpty()) {

                    long totalElements = pageableResponse.getTotalElements();

                    // (pagina + 1) * 100 is the count of records loaded so far and totalElements /
                    // 100 is one percent of the total; the result is capped at 100. With 250
                    // records, page 0 gives 100 / 2.5 = 40%, page 1 gives 80%, and page 2 gives
                    // 120, capped to 100%.
                    mostrarNotificacao(String.format("Estamos a %s%% do carregamento de %s registros de Treinamento", Math.min(Math.round((double) ((pagina + 1) * 100) / (totalElements / 100F)), 100L), totalElements), false);

                    try {

                        final Dao<TreinamentoRealizado,UUID> dao = DaoManager.createDao (BaseHelper.getInstance().getConnectionSource(),TreinamentoRealizado.class);

                        // Every write for this page runs inside one callBatchTasks block, and an
                        // exception thrown inside it reaches the catch below.
                        dao.callBatchTasks(new Callable<Void>() {
                                               @Override
                                               public Void call() throws Exception {

                                                   for (TreinamentoRealizado treinamento : pageableResponse.getContent()) {

                                                       Treinamento treinamentoAtual = dao.queryForId(treinamento.getId());

                                                       // registros com alterações locais ainda não exportadas não são sobrescritos
                                                       if (treinamentoAtual != null && !treinamentoAtual.isExportado()) {
                                                           continue;
                                                       }

                                                       dao.createOrUpdate(treinamento);

                                                       // This service call runs for each row that was
                                                       // stored, inside the same batch, keyed by the
                                                       // training id.
                                                       TreinamentoRealizadoService treinamentoRealizadoService = new TreinamentoRealizadoService(null);

                                                       treinamentoRealizadoService.alterarDatasParaExportadoPorIdTreinamentoRealizado(treinamento.getId());

                                                   }

                                                   return null;

                                               }
                                           });

                        // More pages remain: the next request is chained and this callback returns
                        // early, so the spinner, list reload and version write happen only after
                        // the final page.
                        if (pageableResponse.getTotalPages() > pagina + 1) {

                            atualizarTreinamento(pagina + 1, idProjeto, versao, novaVersao);

                            return;
                        }

                    } catch (Exception e) {

                        // A database error ends the chain here, so the new version is not saved.
                        String textNotificacao = BaseAPI.handleOnFailure(getActivity(), e);

                        swipeRefreshLayout.setRefreshing(false);

                        mostrarNotificacao(String.format("%s. Falha ao carregar Treinamentos", textNotificacao), true);

                        return;
                    }
                }

                // Reached after the last page, or when a page comes back null or empty.
                swipeRefreshLayout.setRefreshing(false);

                //atualiza a versão
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

                // Reloads the local list with the current filter so the downloaded rows appear.
                listar(filtroPesquisa);

                // Stores the timestamp taken in atualizar before the first request, not the time
                // the sync finished.
                prefs.edit().putLong(Preferencias.getParametroVersaoTreinamentoRealizadoProjeto(), novaVersao).apply();

                Log.i(Moblean.PACOTE_MOBLEAN, "TreinamentoRealizadoListagemFragment:atualizar:onResponse: " + (pageableResponse != null ? pageableResponse.getTotalElements() : 0));

                Funcoes.cancelarNotificacao(getActivity(), TipoNotificacao.ATUALIZACAO_TREINAMENTO_REALIZADO);

            }

        });
    }

    /**
     * Exports workers, then trainings, then completed trainings, starting each service in turn;
     * this fragment is passed as the ApiInterface of the worker and completed-training services.
     */
    private void confirmarExportar() {

        TrabalhadorService trabalhadorService = new TrabalhadorService();
        trabalhadorService.exportar(this);

        TreinamentoService treinamentoService = new TreinamentoService(getActivity());
        treinamentoService.exportar();

        TreinamentoRealizadoService treinamentoRealizadoService = new TreinamentoRealizadoService(this);
        treinamentoRealizadoService.exportar();
    }

    /**
     * Completed trainings are sent only once the selected project has been exported. Otherwise a
     * dialog offers to open ExportacaoActivity with an automatic project transfer, and the
     * training export is not started.
     */
    private void exportar() {

        if (!Moblean.getProjetoSelecionado().isExportado()) {

            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.projeto_ainda_nao_enviado).setMessage(R.string.envie_projeto_depois_exporte_novamente).setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {

                @Override public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(getActivity(), ExportacaoActivity.class);

                    intent.putExtra("tipo_exportacao", "tipo_exportacao_projeto");

                    intent.putExtra("transferencia_automatica", true);

                    startActivity(intent);

                }

            }).setNegativeButton(R.string.cancelar, null).show();

            return;

        }

        Log.i(Moblean.PACOTE_MOBLEAN, "TreinamentoRealizadoListagemFragment:exportar: ");

        confirmarExportar();

    }

    /**
     * Quiet export used on a first start and after a successful registration: it does nothing
     * offline, and any exception is only logged, so it cannot break the caller.
     */
    private void exportarAutomaticamente() {

        try {

            if (!Conectividade.isConnected()) {
                return;
            }

            exportar();

        } catch (Exception e) {

            Crashlytics.logException(e);
        }

    }

    /**
     * Every sync message uses the same notification id and type, which onResponse cancels after a
     * successful sync.
     */
    private void mostrarNotificacao(String texto, boolean erro) {

        Funcoes.mostrarNotificacao(getActivity(), R.string.notificacoes_atualizacao_id, "Carregando Treinamentos", texto, erro, TipoNotificacao.ATUALIZACAO_TREINAMENTO_REALIZADO);

    }

    /**
     * Refreshes occupations, third parties, workers and instructors from the server. The
     * occupation table is filled by a background import thread only when it has no rows yet.
     */
    protected void atualizarTrabalhadores() {

        OcupacaoProjetoService ocupacaoProjetoService = new OcupacaoProjetoService(getActivity());

        ocupacaoProjetoService.atualizar();

        TerceiroService terceiroService = new TerceiroService(getActivity());

        terceiroService.atualizar();

        trabalhadorService.atualizar(this, "trabalhador");

        trabalhadorService.atualizar(this, "instrutor");

        OcupacaoDao ocupacaoDao = new OcupacaoDao();

        if (!ocupacaoDao.temRegistro()) {

            new Thread(new ThreadImportacao(this, "importar_ocupacao")).start();

        }

    }

    /**
     * Status callback from the services that were given this fragment. Success reloads the list
     * with an empty filter, while failure and offline show the text. Each of these three cases
     * stops the spinner.
     */
    @Override
    public void escreverStatus(TipoOperacao operacao, StatusOperacao status, String texto) {

        switch (status) {

            case SUCESSO:

                listar("");

                swipeRefreshLayout.setRefreshing(false);

                break;

            case FALHA:

                Funcoes.mostrarMensagem(getActivity(), texto);

                Crashlytics.log(String.format("Retorno da listagem de Treinamento Realizado %s",texto));

                swipeRefreshLayout.setRefreshing(false);

                break;

            case OFFLINE:

                Funcoes.mostrarMensagem(getActivity(), texto);

                swipeRefreshLayout.setRefreshing(false);

                break;
        }

    }

    /**
     * Clears the end-of-list flag and reloads from offset 0, replacing the adapter contents.
     */
    @Override
    public void listar(String filtro) {

        isLastPage = false;

        listar(filtro, 0L, true);

    }

    /**
     * Only a RESULT_OK return from the registration screen triggers the automatic export.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_TREINAMENTO_REALIZADO && resultCode == Activity.RESULT_OK) {

            exportarAutomaticamente();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels the download or export calls that were already started when the dialog is dismissed.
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
     * The add button needs DDS_CREATE or TREINAMENTO_CADASTRAR, depending on typeDds. The
     * empty-list text opens a help page, but only while the activity exists and is not finishing.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.fabNovo) {

            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), isTypeDds() ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_CADASTRAR)) {
                return;
            }


            Intent intent = new Intent(getContext(), TreinamentoRealizadoCadastroActivity.class);

            // Marks the intent as DDS through the action_dds action; ordinary trainings send no
            // action.
            if(isTypeDds())
               intent.setAction("action_dds");

            startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_TREINAMENTO_REALIZADO);

        } else if (v.getId() == R.id.tvListaVazia) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/como-cadastrar-os-treinamentos-dos-meus-trabalhadores"));

            if (getActivity() != null && !getActivity().isFinishing()) {

                getActivity().startActivity(intent);

            }

        }

    }

    /**
     * The toggle item takes its checked state from the adapter, which onCreateView creates and
     * sets from the saved preference.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.exportacao, menu);

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);

        inflater.inflate(R.menu.menu_listagem_treinamento, menu);

        MenuItem itemAlterarListagem = menu.findItem(R.id.menu_alternar_listagem);

        itemAlterarListagem.setChecked(adapter.isListarPorTrabalhador());

    }

    /**
     * Builds the list and swipe layout, restores the per-worker listing preference and adds two
     * scroll listeners: one that blocks swipe-to-refresh while scrolling and one that loads more
     * rows. A first start, with no saved bundle, runs a full reload with a server sync, an
     * automatic export and the rating prompt; a recreation only lists local rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        setHasOptionsMenu(true);

        super.onCreate(bundle);

        CoordinatorLayout layout = (CoordinatorLayout) inflater.inflate(R.layout.treinamento_realizado_listagem_fragment, viewGroup, false);

        trabalhadorService = new TrabalhadorService();

        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);

        // Pull distance needed before a refresh starts.
        swipeRefreshLayout.setDistanceToTriggerSync(300);

        // Set the color scheme of the SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                atualizar();
            }
        });

        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);

        adapter = new TreinamentoRealizadoAdapter(getActivity(), this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

        adapter.setListarPorTrabalhador(prefs.getBoolean("listar_treinamento_por_trabalhador", false));

        recyclerView.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));

        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);

        tvListaVazia = (TextView) layout.findViewById(R.id.tvListaVazia);

        tvListaVazia.setOnClickListener(this);

        // The add button belongs to the hosting activity's layout, so it is looked up there and
        // not in this fragment's view.
        FloatingActionButton fabNovo = (FloatingActionButton) getActivity().findViewById(R.id.fabNovo);

        fabNovo.setOnClickListener(this);

        if (bundle == null) {

            recarregarTela("");

            exportarAutomaticamente();

            AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), layout);

        } else {
            listar("");
        }

        return layout;
    }

    /**
     * DDS entries require DDS_UPDATE, checked with an alert. Other entries open if the user may
     * either alter or sign trainings. When neither is allowed, the alter check is repeated with an
     * alert only to show the user the message.
     */
    @Override
    public void onItemClick(TreinamentoRealizado treinamentoSelecionado) {

        if (isTypeDds() &&!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.DDS_UPDATE)) {
            return;
        }

        if (!isTypeDds() && (!Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.TREINAMENTO_ALTERAR) && !Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.TREINAMENTO_ASSINAR))) {

            Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.TREINAMENTO_ALTERAR);

            return;

        }

        Intent intent = new Intent(getActivity(), TreinamentoRealizadoCadastroActivity.class);

        if(isTypeDds())
            intent.setAction("action_dds");

        intent.putExtra("id", Funcoes.getStringUUID(treinamentoSelecionado.getId()));

        startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_TREINAMENTO_REALIZADO);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case R.id.menu_exportacao:
                MyFirebaseAnalytics.logEventoFirebase("evt_treinamento_realizado_exportou");
                exportar();
                return true;

            // Flips the checked state, applies it to the adapter, saves it under the key read in
            // onCreateView, and reloads so the service query uses the new per-worker mode.
            case R.id.menu_alternar_listagem:

                menuItem.setChecked(!menuItem.isChecked());

                adapter.setListarPorTrabalhador(menuItem.isChecked());

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

                prefs.edit().putBoolean("listar_treinamento_por_trabalhador", adapter.isListarPorTrabalhador()).apply();

                listar(filtroPesquisa);

                return true;

            default:

                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Each return to the screen reloads local rows from offset 0 with an empty filter, replacing
     * any filter used before.
     */
    @Override
    public void onResume() {

        super.onResume();

        listar("");
    }

    /**
     * Online, it refreshes trainings, workers, cities and training codes, shows local rows at
     * once, then turns the spinner on and starts atualizar; offline it only lists local rows.
     */
    @Override
    public void recarregarTela(String filtro) {

        if (Conectividade.isConnected()) {

            carregarTreinamentos();

            atualizarTrabalhadores();

            CidadeService cidadeService = new CidadeService(getActivity());

            cidadeService.atualizarCidade();

            TreinamentoCodigoService treinamentoCodigoService = new TreinamentoCodigoService(getActivity());

            treinamentoCodigoService.atualizar();

            listar(filtro);

            swipeRefreshLayout.setRefreshing(true);

            atualizar();

        } else {

            listar(filtro);
        }

    }

    /**
     * Reads one slice of up to TAMANHO_PAGINA rows starting at offset pagina. With limpar, the
     * adapter list is replaced; otherwise the slice is appended, and notifyItemRangeInserted
     * announces only the new rows. On SQLException the adapter is left unchanged and the error is
     * logged, and isLoading is cleared in finally either way.
     */
    private void listar(String filtro, Long pagina, boolean limpar) {

        isLoading = true;

        this.filtroPesquisa = filtro;

        try {

            TreinamentoRealizadoService treinamentoRealizadoService = new TreinamentoRealizadoService();

            // Per-worker mode and typeDds are passed so the query matches what the adapter shows.
            List<TreinamentoRealizadoTrabalhador> items = treinamentoRealizadoService.listar(filtroPesquisa, pagina, TAMANHO_PAGINA, adapter.isListarPorTrabalhador(), typeDds);
            this.pagina = pagina;
            this.itens = items;

            if (limpar) {

                adapter.setItens(items);
                adapter.notifyDataSetChanged();

                if (this.itens == null || this.itens.isEmpty()) {
                    tvListaVazia.setVisibility(View.VISIBLE);
                } else {
                    tvListaVazia.setVisibility(View.GONE);
                }

            } else {

                // Size before appending, used as the start of the inserted range: with 25 rows
                // shown and 25 new ones, rows 25 to 49 are announced.
                int currentSize = adapter.getItemCount();

                adapter.getItens().addAll(this.itens);

                adapter.notifyItemRangeInserted(currentSize, this.itens.size());

                // For example, a slice at offset 50 that returns 7 rows sets isLastPage, and the
                // scroll listener stops asking for more.
                if (itens.size() < TAMANHO_PAGINA) {

                    isLastPage = true;
                }

            }


        } catch (SQLException ex) {

            Crashlytics.logException(ex);

        } finally {

            isLoading = false;
        }

        // Runs after both branches and after a failed read, so the empty text matches the
        // adapter's item count in every case.
        adapter.notifyDataSetChanged();

        if (adapter.getItemCount() == 0) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a DDS or ordinary listing; the no-argument constructor leaves typeDds false.
     */
    public TreinamentoRealizadoListagemFragment(boolean typeDds) {
        this.typeDds = typeDds;
    }

    /**
     * Loads the next slice when the last visible row reaches the end of the list. With 25 rows
     * loaded, the first visible at 18 and 7 visible, 18 + 7 >= 25, so offset pagina + 25 is
     * requested. The totalItemCount check keeps a first slice shorter than a page from starting a
     * load, and firstVisibleItemPosition >= 0 skips the case where no row is laid out.
     */
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = layoutManager.getChildCount();

            int totalItemCount = layoutManager.getItemCount();

            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            if (!isLoading && !isLastPage) {

                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= TAMANHO_PAGINA) {

                    listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
                }

            }

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            super.onScrollStateChanged(recyclerView, newState);

        }

    };

    /**
     * Refreshes trainings through TreinamentoService, passing false to atualizarTreinamento.
     */
    public void carregarTreinamentos() {

        TreinamentoService treinamentoService = new TreinamentoService(getActivity());

        treinamentoService.atualizarTreinamento(false);

    }

    public boolean isTypeDds() {
        return typeDds;
    }

    /**
     * Errors are handed to ApiResultDispatcher with this fragment as the target.
     */
    @Override
    public void onError(Throwable throwable, Response response) {

        ApiResultDispatcher.handleResponseOrError(this, throwable, response);

    }

    /**
     * Progress updates are handed to ApiResultDispatcher in the same way.
     */
    @Override
    public void onProgress(int progress, String body) {

        ApiResultDispatcher.handleProgress(this, progress, body);
    }

    /**
     * A plain result reloads the list with the current filter.
     */
    @Override
    public void onResult(String body) {

        listar(filtroPesquisa);

    }

}
