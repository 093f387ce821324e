/*
 * Lists service-order-employee records page by page from local storage, starting a server sync
 * first when the device is connected. update asks the worker, service order and
 * service-order-employee services to sync with this fragment as the callback. onResult reloads the
 * first page, and onError reports the failure and stops the refresh spinner. Scrolling to the end
 * of the list appends the next page through list, with isLoading and isLastPage preventing
 * overlapping or useless loads. A signature returned for an entry is written either to every
 * record sharing that entry's responsible and creation time, or to the entry alone. Each updated
 * record is then marked as not exported.
 */
package br.com.ixvetor.nr18.service_order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseFragment;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class ServiceOrderListingFragment extends BaseFragment implements
        ApiInterface, View.OnClickListener,
        DialogInterface.OnCancelListener {

    private RecyclerView rvServiceOrder;
    private ProgressBar pbProgress;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvProgress;
    private TextView tvEmptyList;
    private ServiceOrderEmployeeAdapter adapter;
    private ServiceOrderEmployeeService service;
    private LinearLayoutManager layoutManager;
    /**
     * Serves both as the query limit and as the step between page offsets.
     */
    private static final Long TAMANHO_PAGINA = 25L;
    private List<ServiceOrderEmployee> items;
    /**
     * Row offset of the last page loaded, not a page index: 0, 25, 50 and so on.
     */
    private Long page = 0L;
    /**
     * Last filter passed to list; refreshes, resume and signature handling reuse it.
     */
    private String searchFilter = "";
    /**
     * True while list runs, so scroll events cannot start a second load at the same time.
     */
    private boolean isLoading;
    /**
     * Set when an appended page returns fewer than TAMANHO_PAGINA rows; listar clears it.
     */
    private boolean isLastPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.fragment_service_order_employee_listing, container, false);
        service = new ServiceOrderEmployeeService();
        pbProgress = view.findViewById(R.id.pbProgress);
        tvProgress = view.findViewById(R.id.tvProgress);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);
        // Pull-to-refresh runs the same sync as the menu action, but flagged as not manual.
        swipeRefreshLayout.setOnRefreshListener(()
            -> this.update(false)
        );
        rvServiceOrder = view.findViewById(R.id.rvServiceOrder);
        adapter = new ServiceOrderEmployeeAdapter(this, getActivity());
        rvServiceOrder.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));
        rvServiceOrder.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        rvServiceOrder.setLayoutManager(layoutManager);
        rvServiceOrder.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rvServiceOrder.addOnScrollListener(recyclerViewOnScrollListener);
        FloatingActionButton fabNew = getActivity().findViewById(R.id.fabNovo);
        fabNew.setOnClickListener(this);
        tvEmptyList = view.findViewById(R.id.tvEmptyList);
        tvEmptyList.setOnClickListener(this);
        if (savedInstanceState == null) {
            recarregarTela("");
            AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), view);
        } else {
            this.listar("");
        }
        return view;
    }

    @Override
    public void listar(String filtro) {
        isLastPage = false;
        this.list(filtro, 0L, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA:
            case Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA:
            case Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA_FACIAL:
            case Preferencias.REQUEST_CODE_ASSINATURA_EMAIL:
                if (resultCode != Activity.RESULT_OK) {
                    Funcoes.mostrarMensagem(getActivity(), getString(R.string.cancelled_service_order_signature));
                    return;
                }
                MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_ordem_servico_assinou_trabalhador");
                // The entry the adapter holds as currently being signed; without it, there is
                // nothing to update.
                ServiceOrderEmployee soe = adapter != null && adapter.getServiceOrderEmployee() != null ? adapter.getServiceOrderEmployee() : null;
                if (soe == null) return;
                Assinatura signature = null;
                // If the result has no id_assinatura, signature stays null and null is written to
                // the records below.
                if (data != null && data.hasExtra("id_assinatura")) {
                    UUID idAss = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                    AssinaturaService assinaturaService = new AssinaturaService();
                    signature = assinaturaService.localizar(idAss);
                }
                List<ServiceOrderEmployee> serviceOrderEmployees = new ArrayList<>();
                // A responsible signature applies to every record with the same responsible and
                // creation time, which is the set issued together. An employee signature applies
                // to this entry only. In both cases the adapter's helper receives the previous
                // signature of that kind first.
                if (soe.isResponsibleSelected()) {
                    serviceOrderEmployees = this.service.getWithSameResponsibleAndCreatedAt(soe.getResponsible().getId(), soe.getCreatedAt());
                    this.adapter.removeOldSignatureIfNeeded(soe.getResponsibleSignature());
                } else {
                    serviceOrderEmployees.add(soe);
                    this.adapter.removeOldSignatureIfNeeded(soe.getEmployeeSignature());
                }
                this.updateServiceOrderEmployees(serviceOrderEmployees, soe, signature);
                // Reloads from the first page so the list shows the updated signatures.
                listar(searchFilter);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.service != null) this.service.onCancel();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabNovo) {
            if (Moblean.getIdProjetoSelecionado() == null) {
                Funcoes.mostrarMensagem(getActivity(), getString(R.string.antes_de_realizar_acao_selecione_projeto));
                return;
            }
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.SERVICE_ORDER_ISSUE)) {
                return;
            }
            Intent intent = new Intent(getActivity(), ServiceOrderIssueActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.tvEmptyList) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://atendimento.example/como-configurar-ordem-de-servico")));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exportacao, menu);
        inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);
        inflater.inflate(R.menu.menu_atualizar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onError(Throwable throwable, Response response) {
        if (throwable != null) {
            BaseAPI.handleOnFailure(getActivity(), throwable);
        } else if (response != null) {
            BaseAPI.handleGenericResponse(getActivity(), response);
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_exportacao) {
            MyFirebaseAnalytics.logEventoFirebase("imported_srvc_order_evt");
            this.export();
            return true;
        }
        if (item.getItemId() == R.id.menu_atualizar) {
            // The menu refresh is the only caller that marks the sync as manual.
            this.update(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgress(int progress, String mensagem) {
        if (progress != 0 && progress != 100) {
            pbProgress.setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.VISIBLE);
            pbProgress.setProgress(progress);
            tvProgress.setText(mensagem);
        } else {
            pbProgress.setVisibility(View.GONE);
            tvProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(String result) {
        listar(searchFilter);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        this.listar(searchFilter);
        super.onResume();
    }

    @Override
    public void recarregarTela(String filtro) {
        if (Conectividade.isConnected()) {
            this.update(false);
        } else {
            this.listar(searchFilter);
        }
    }

    public void update(boolean sincronismoManual) {
        // All three syncs report to this fragment through the ApiInterface callbacks.
        TrabalhadorService trabalhadorService = new TrabalhadorService();
        trabalhadorService.atualizar(this, sincronismoManual, "trabalhador");
        ServiceOrderService serviceOrderService = new ServiceOrderService();
        serviceOrderService.update(this, sincronismoManual);
        service.update(this, sincronismoManual);
    }

    private void export() {
        // A project not yet exported gets a prompt to send it first, through ExportacaoActivity
        // with automatic transfer. Only exported projects reach confirmExport.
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
        this.confirmExport();
    }

    private void confirmExport() {
        this.service.export(this);
    }

    private void list(String searchFilter, Long pageNumber, boolean firstPage) {
        // isLoading is cleared in the finally block, so it is reset even on the early return for
        // the first page and after an SQLException.
        isLoading = true;
        this.searchFilter = searchFilter;
        try {
            ServiceOrderEmployeeService listService = new ServiceOrderEmployeeService();
            // pageNumber is a row offset and TAMANHO_PAGINA the limit; for example, offset 25 asks
            // for rows 25 to 49.
            this.items = listService.list(searchFilter, pageNumber, TAMANHO_PAGINA);
            this.page = pageNumber;
            // The first page replaces the adapter's list and sets the empty view itself, returning
            // before the shared check at the end.
            if (firstPage) {
                adapter.setServiceOrderEmployees(this.items);
                adapter.notifyDataSetChanged();
                if (this.items == null || this.items.isEmpty()) {
                    tvEmptyList.setVisibility(View.VISIBLE);
                } else {
                    tvEmptyList.setVisibility(View.GONE);
                }
                return;
            }
            adapter.getServiceOrderEmployees().addAll(this.items);
            // A short page marks the end; for example, offset 50 returning 10 rows sets
            // isLastPage. The first page never sets it, and the scroll guard's full-page condition
            // covers that case.
            if (this.items.size() < TAMANHO_PAGINA) {
                isLastPage = true;
            }
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        } finally {
            isLoading = false;
        }
        // For appended pages, or after an SQLException, the empty view reflects the whole
        // accumulated list.
        if (adapter.getServiceOrderEmployees() == null || adapter.getServiceOrderEmployees().isEmpty()) {
            tvEmptyList.setVisibility(View.VISIBLE);
        } else {
            tvEmptyList.setVisibility(View.GONE);
        }
    }

    private void updateServiceOrderEmployees(List<ServiceOrderEmployee> serviceOrderEmployees, ServiceOrderEmployee soe,
                                             Assinatura signature) {
        try {
            Dao<ServiceOrderEmployee, UUID> serviceOrderEmployeeDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrderEmployee.class);
            long now = System.currentTimeMillis();
            for (ServiceOrderEmployee serviceOrderEmployee : serviceOrderEmployees) {
                if (soe.isResponsibleSelected()) {
                    serviceOrderEmployee.setResponsibleSignature(signature);
                } else {
                    serviceOrderEmployee.setEmployeeSignature(signature);
                }
                serviceOrderEmployee.setExported(false);
                serviceOrderEmployee.setVersion(now);
                serviceOrderEmployeeDao.update(serviceOrderEmployee);
            }
        } catch (SQLException e) {
            Funcoes.mostrarMensagem(getActivity(), e.getSQLState() + ". Falha ao salvar assinatura do trabalhador na ordem de serviço");
            Crashlytics.logException(e);
        }
    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            // Loads only when idle, not at the last page, when the last visible row has reached
            // the end, when the position is valid, and when at least a full page is already shown.
            // For example, 25 items with the first visible at 20 and 5 visible gives 25 >= 25, so
            // the rows at offset page + 25 are loaded.
            if (!isLoading && !isLastPage && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0 && totalItemCount >= TAMANHO_PAGINA) {
                list(searchFilter, page + TAMANHO_PAGINA, false);
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String mensagem) {
        ApiResultDispatcher.dispatchStatus(this, tipoOperacao, statusOperacao, mensagem);
    }
}
