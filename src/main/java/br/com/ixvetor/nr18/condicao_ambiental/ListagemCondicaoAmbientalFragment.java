/*
 * Shows the environmental condition records (CondicaoAmbiental) of the selected project, keeps
 * them in step with the server and sends local changes back. On first creation recarregarTela
 * starts refreshes of many related lookup services, and both it and the pull-to-refresh gesture
 * run atualizar. atualizar downloads records changed since a stored version stamp and merges them
 * into the local ORMLite table in one batch. The export path (exportar, then confirmarExportar)
 * first checks that the project was already sent, then posts pending sectors and pending records
 * one request each, and marks each as exported when its request succeeds. Successful writes end in
 * listar, which reloads the adapter from the local database with the current filter, and the
 * download and export calls are kept in fields so onCancel can cancel them.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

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
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.cidade.CidadeService;
import br.com.ixvetor.nr18.components.OnScrollListenerBlockSwipeToRefresh;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epc.EpcService;
import br.com.ixvetor.nr18.epi.EpiEmpregadorService;
import br.com.ixvetor.nr18.epi.EpiService;
import br.com.ixvetor.nr18.fator_risco.FatorRiscoService;
import br.com.ixvetor.nr18.ghe.GheService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoService;
import br.com.ixvetor.nr18.setor.SetorAPI;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.nr18.threads.ThreadImportacao;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.onsafety.cbo.dao.OcupacaoDao;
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
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ApiInterface so the services and the import thread that receive this fragment can
 * report back through escreverStatus and listar; it also handles clicks on the add button and on
 * the empty-list text.
 */
public class ListagemCondicaoAmbientalFragment extends BaseFragment implements ApiInterface, View.OnClickListener, DialogInterface.OnCancelListener {
  private CondicaoAmbientalAdapter adapter;
  private RecyclerView rvItens;
  private TextView tvListaVazia;
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * The latest download call, kept so onCancel can cancel it.
   */
  private Call<List<CondicaoAmbiental>> callImportar;
  /**
   * Holds only the most recent export call; every one is also appended to callsExportar.
   */
  private Call<Void> callExportar;
  /**
   * Every export call started is collected here, and the list is emptied only in onCancel.
   */
  private final List<Call<Void>> callsExportar = new ArrayList<>();
  /**
   * Last filter given to listar, reused by onResume and by view recreation.
   */
  private String filtro = "";
  private List<CondicaoAmbiental> itens;
  private TrabalhadorService trabalhadorService;

  /**
   * Downloads the selected project's records changed since the stored version and merges them
   * locally; when offline or when no project is selected it only stops the spinner and shows a
   * message.
   */
  private void atualizar() {
    if (!Conectividade.isConnected()) {
      swipeRefreshLayout.setRefreshing(false);
      Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.voce_esta_offline));
      return;
    }
    if (Moblean.getIdProjetoSelecionado() == null) {
      swipeRefreshLayout.setRefreshing(false);
      Funcoes.mostrarMensagem(getActivity(), getActivity().getString(R.string.mostrar_projetos));
      return;
    }

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

    // Sector and worker refreshes start before the record download and report back through this
    // fragment on their own.
    carregarSetores();
    atualizarFuncionarios();

    // The stamp key is per project; novaVersao is taken before the request is sent and saved only
    // after a successful merge.
    String parametroVersaoCondicaoAmbientalProjeto = Preferencias.getParametroVersaoCondicaoAmbientalProjeto();
    long versao = sp.getLong(parametroVersaoCondicaoAmbientalProjeto, 0);
    long novaVersao = System.currentTimeMillis();

    // Forçar atualização.
    if ((novaVersao - versao) < 10000) {
      Log.i(Moblean.PACOTE_MOBLEAN, "Atualização forçada de Condições Ambientais");
      versao = 0;
    }
    Log.i(Moblean.PACOTE_MOBLEAN, "ListagemCondicaoAmbientalFragment:atualizar: versao " + versao);
    callImportar = BaseAPI.getClient()
        .create(CondicaoAmbientalAPI.class)
        .listarPorProjeto(
            Moblean.getIdProjetoSelecionado(),
            versao
        );

    callImportar.enqueue(new Callback<List<CondicaoAmbiental>>() {
      @Override
      public void onFailure(Call<List<CondicaoAmbiental>> call, Throwable t) {
        swipeRefreshLayout.setRefreshing(false);
        BaseAPI.handleOnFailure(getActivity(), t);
      }

      @Override
      public void onResponse(Call<List<CondicaoAmbiental>> call, Response<List<CondicaoAmbiental>> response) {
        // Non-success HTTP status: stop the spinner and let BaseAPI show the error; the stored
        // stamp is not advanced.
        if (!response.isSuccessful()) {
          swipeRefreshLayout.setRefreshing(false);
          BaseAPI.handleGenericResponse(getActivity(), response);
          return;
        }

        final List<CondicaoAmbiental> objetos = response.body();

        // A null or empty body also leaves the stamp unchanged, so the next refresh asks again
        // from the same point.
        if (objetos == null || objetos.isEmpty()) {
          swipeRefreshLayout.setRefreshing(false);
          return;
        }
        try {
          final Dao<CondicaoAmbiental, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class);
          // All reads and writes for the downloaded list run as one ORMLite batch.
          dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
              for (CondicaoAmbiental objeto : objetos) {
                CondicaoAmbiental condicaoAmbiental = dao.queryForId(objeto.getId());
                // The server copy replaces the local row only when there is no local row or the
                // local one is already exported, so unsent local edits are kept.
                if (condicaoAmbiental == null || condicaoAmbiental.isExportado()) {
                  dao.createOrUpdate(objeto);
                }
              }
              Log.i(Moblean.PACOTE_MOBLEAN, "ListagemCondicaoAmbientalFragment:atualizar:finalizou Insert/update");
              return null;
            }
          });
          // Reloads with an empty filter, then saves the new stamp; an exception during the merge
          // skips saving it.
          listar("");
          sp.edit().putLong(Preferencias.getParametroVersaoCondicaoAmbientalProjeto(), novaVersao).apply();
          Log.i(Moblean.PACOTE_MOBLEAN, "ListagemCondicaoAmbientalFragment:atualizar:onResponse: " + objetos.size());
        } catch (Exception e) {
          BaseAPI.handleOnFailure(getActivity(), e);
        } finally {
          // The spinner stops on both success and failure of the merge.
          swipeRefreshLayout.setRefreshing(false);
        }
      }
    });
  }

  /**
   * Imports occupations on a background thread only when the local occupation table has no rows,
   * passing this fragment to ThreadImportacao.
   */
  private void atualizarOcupacoes() {
    if (new OcupacaoDao().temRegistro()) {
      return;
    }
    Thread t = new Thread(new ThreadImportacao(this, "importar_ocupacao"));
    t.start();
  }

  /**
   * Starts all sector and record requests at once without waiting for one another, so their
   * completion order is not fixed.
   */
  private void confirmarExportar() {
    try {
      final List<CondicaoAmbiental> lista = new CondicaoAmbientalService().listarParaExportacao();
      final List<Setor> setores = new SetorService().listarParaExportacao();

      // Sectors are loaded first but nothing at all is sent, not even pending sectors, when no
      // record is pending.
      if (lista.isEmpty()) {
        Funcoes.mostrarMensagem(getActivity(), R.string.nada_para_exportar);
        return;
      }
      Log.i(Moblean.PACOTE_MOBLEAN, "ListagemCondicaoAmbientalFragment:confirmarExportar: Iniciou exportacao registros: " + lista.size());


      // Each pending sector is posted separately; on success only its exportado column is set to
      // true by id, and a failure to mark it is only logged.
      if (!setores.isEmpty()) {
        SetorAPI apiSetor = BaseAPI.getClient().create(SetorAPI.class);
        for (final Setor setor : setores) {

          Call<Setor> callSetor = apiSetor.salvar(setor, "id");
          callSetor.enqueue(new Callback<Setor>() {
            @Override
            public void onResponse(Call<Setor> call, Response<Setor> response) {
              if (!response.isSuccessful()) {
                BaseAPI.handleGenericResponse(getActivity(), response);
                return;
              }
              try {
                final Dao<Setor, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
                UpdateBuilder<Setor, Long> updateBuilder = dao.updateBuilder();
                updateBuilder.updateColumnValue("exportado", true).where().idEq(dao.extractId(setor));
                updateBuilder.update();
              } catch (Exception e) {
                Crashlytics.logException(e);
              }
            }

            @Override
            public void onFailure(Call<Setor> call, Throwable t) {
              BaseAPI.handleOnFailure(getActivity(), t);
            }
          });
        }
      }


      CondicaoAmbientalAPI api = BaseAPI.getClient().create(CondicaoAmbientalAPI.class);
      // One request per record, keyed by its id; each call is stored for onCancel.
      for (final CondicaoAmbiental registro : lista) {
        callExportar = api.salvar(registro.getId(), registro);
        callsExportar.add(callExportar);
        callExportar.enqueue(new Callback<Void>() {
          @Override
          public void onResponse(Call<Void> call, Response<Void> response) {
            if (!response.isSuccessful()) {
              BaseAPI.handleGenericResponse(getActivity(), response);
              return;
            }

            try {
              final Dao<CondicaoAmbiental, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class);
              final Dao<Trabalhador, Long> daoTrabalhador = DaoManager.createDao(dao.getConnectionSource(), Trabalhador.class);
              Log.d(Moblean.PACOTE_MOBLEAN, "salvando retorno exportado");
              // In one batch the record is marked exported if it was not yet, then every linked
              // worker is marked exported too.
              dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                  if (!registro.isExportado()) {
                    Log.d(Moblean.PACOTE_MOBLEAN, "Marcou condicao ambiental como exportado");
                    registro.setExportado(true);
                    dao.update(registro);
                  }
                  for (CondicaoAmbientalTrabalhador condicaoAmbientalTrabalhador : registro.getCondicaoAmbientalTrabalhadores()) {
                    condicaoAmbientalTrabalhador.getTrabalhador().setExportado(true);
                    daoTrabalhador.update(condicaoAmbientalTrabalhador.getTrabalhador());
                  }
                  return null;
                }
              });
              // Reload and message run after each successful record, so the message appears once
              // per record sent.
              listar("");
              Funcoes.mostrarMensagem(getActivity(), R.string.exportacao_finalizada);
            } catch (Exception e) {
              BaseAPI.handleOnFailure(getActivity(), e);
            }
          }

          @Override
          public void onFailure(Call<Void> call, Throwable t) {
            BaseAPI.handleOnFailure(getActivity(), t);
          }
        });
      }
    } catch (SQLException e) {
      BaseAPI.handleOnFailure(getActivity(), e);
    }
  }

  /**
   * Records are exported only after the selected project itself was sent; otherwise a dialog
   * offers to open ExportacaoActivity to send the project with automatic transfer, and this call
   * returns without sending anything.
   */
  private void exportar() {
    if (!Moblean.getProjetoSelecionado().isExportado()) {
      new AlertDialog.Builder(getContext())
          .setIcon(android.R.drawable.ic_dialog_info)
          .setTitle(R.string.projeto_ainda_nao_enviado)
          .setMessage(R.string.envie_projeto_depois_exporte_novamente)
          .setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent data = new Intent(getActivity(), ExportacaoActivity.class);
              data.putExtra("tipo_exportacao", "tipo_exportacao_projeto");
              data.putExtra("transferencia_automatica", true);
              startActivity(data);
            }
          })
          .setNegativeButton(R.string.cancelar, null)
          .show();
      return;
    }
    Log.i(Moblean.PACOTE_MOBLEAN, "ListagemCondicaoAmbientalFragment:exportar: ");
    confirmarExportar();
  }

  /**
   * Silent export entry: skips when offline or when the pending count is zero or less, and only
   * logs exceptions; exportar may still show its project dialog.
   */
  private void exportarAutomaticamente() {
    try {
      if (!Conectividade.isConnected()) {
        return;
      }

      CondicaoAmbientalService condicaoAmbientalService = new CondicaoAmbientalService();
      if (condicaoAmbientalService.contarParaExportacao() <= 0) {
        return;
      }
      exportar();
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  /**
   * Service status callback: failures are logged and shown, offline is only shown, success reloads
   * the list; the spinner stops for every status, including ones not handled by the switch.
   */
  @Override
  public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String texto) {
    switch (statusOperacao) {
      case FALHA:
        Crashlytics.log(String.format("Retorno da listagem de condicao ambiental %s", texto));
        Funcoes.mostrarMensagem(getActivity(), texto);
        break;
      case OFFLINE:
        Funcoes.mostrarMensagem(getActivity(), texto);
        break;
      case SUCESSO:
        listar("");
        break;
    }
    swipeRefreshLayout.setRefreshing(false);
  }

  @Override
  public void listar(String filtro) {
    this.filtro = filtro;
    try {
      itens = new CondicaoAmbientalService().listarComContadores(this.filtro);
      adapter.setItens(itens);
      adapter.notifyDataSetChanged();

      if (itens.isEmpty()) {
        tvListaVazia.setVisibility(View.VISIBLE);
      } else {
        tvListaVazia.setVisibility(View.GONE);
      }
    } catch (SQLException e) {
      Crashlytics.logException(e);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_CONDICAO_AMBIENTAL && resultCode == Activity.RESULT_OK) {
      exportarAutomaticamente();
    }
    super.onActivityResult(requestCode, resultCode, data);

  }

  @Override
  public void onCancel(DialogInterface dialog) {
    for (Call<Void> call : callsExportar) {
      if (call.isExecuted()) {
        call.cancel();
      }
    }
    callsExportar.clear();
    if (callImportar != null && callImportar.isExecuted()) {
      callImportar.cancel();
    }
  }

  @Override
  public void onClick(View v) {
    // The add button lives in the hosting activity, not in this layout; when permission is missing
    // the check shows its own alert and nothing opens.
    if (v.getId() == R.id.fabNovo) {
      if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(getActivity(), Permissao.CONDICAO_AMBIENTAL_CADASTRAR)) {
        return;
      }
      startActivityForResult(new Intent(getContext(), CadastroCondicaoAmbientalActivity.class), Preferencias.REQUEST_CODE_CADASTRO_CONDICAO_AMBIENTAL);
    } else if (v.getId() == R.id.tvListaVazia) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ajuda.example/como-fazer-a-an%C3%A1lise-de-risco")));
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.exportacao, menu);
    inflater.inflate(R.menu.menu_trocar_estabelecimento, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);

    CoordinatorLayout layout = (CoordinatorLayout) inflater.inflate(R.layout.fragment_listagem_condicao_ambiental, container, false);
    trabalhadorService = new TrabalhadorService();
    swipeRefreshLayout = layout.findViewById(R.id.swipeRefreshLayout);
    // The refresh fires only after a pull of 300 pixels.
    swipeRefreshLayout.setDistanceToTriggerSync(300);
    swipeRefreshLayout.setColorSchemeResources(R.color.verde_onsafety_escuro, R.color.amarelo_ixvetor_escuro, R.color.vermelho);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        atualizar();
      }
    });

    rvItens = layout.findViewById(R.id.rvItens);
    rvItens.addOnScrollListener(new OnScrollListenerBlockSwipeToRefresh(swipeRefreshLayout));
    adapter = new CondicaoAmbientalAdapter(this);
    rvItens.setAdapter(adapter);
    rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
    rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    ((FloatingActionButton) getActivity().findViewById(R.id.fabNovo)).setOnClickListener(this);

    tvListaVazia = layout.findViewById(R.id.tvListaVazia);
    tvListaVazia.setOnClickListener(this);

    // First creation does the full network refresh, an automatic export and the rating prompt;
    // recreation from saved state only reloads local data.
    if (savedInstanceState == null) {
      recarregarTela(filtro);
      exportarAutomaticamente();
      AvaliarAppUtil.getInstance().verificarESolicitarAvaliacao(getActivity(), layout);
    } else {
      listar(filtro);
    }
    return layout;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Logs an analytics event, then takes the same export path as the automatic one, including the
    // project check.
    if (item.getItemId() == R.id.menu_exportacao) {
      MyFirebaseAnalytics.logEventoFirebase("evt_cond_emb_item_exportou");
      exportar();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    listar(filtro);
  }

  @Override
  public void recarregarTela(String filtro) {
    if (!Conectividade.isConnected()) {
      listar(filtro);
      return;
    }
    new FatorRiscoService(getActivity()).atualizar();
    new EpiService(getActivity()).atualizar(this);
    new EpiEmpregadorService(getActivity()).atualizar();
    new EpcService(getActivity()).atualizar();
    new OcupacaoProjetoService(getActivity()).atualizar();
    new CidadeService(getActivity()).atualizarCidade();
    new GheService().update(this);
    atualizarFuncionarios();
    atualizarOcupacoes();
    carregarSetores();
    listar(filtro);
    swipeRefreshLayout.setRefreshing(true);
    atualizar();
  }

  private void carregarSetores() {
    new SetorService().atualizar(this, Moblean.getIdProjetoSelecionado());
  }

  /**
   * Uses the service created in onCreateView, so it must not run before the view is built.
   */
  protected void atualizarFuncionarios() {
    trabalhadorService.atualizar(this, "trabalhador");
  }

  @Override
  public void onResult(String resultado) {
  }

}
