/*
 * Shows the pre-analysis items of an accident, one AcidentePreAnaliseItem per Checklist whose
 * idNorma equals the value stored in shared preferences under the TIPO_CHECKLIST_PRE_ANALISE
 * client parameter. carregarCampos reads the stored items. On first use or a menu refresh it
 * creates items for that norm's checklists that lack one and updates the accident's version and
 * export flag. Without that preference, a no-configuration message replaces the list. The continue
 * button opens SequenciaFatosActivity for the same accident, and the ApiInterface callbacks are
 * forwarded to ApiResultDispatcher.
 */
package br.com.ixvetor.nr18.cat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.PreAnaliseAdapter;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.cliente.ClienteParametroService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.TransferenciaContext;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

/**
 * Activity reponsavel por mostra as informações da "Pré-analise" que possui
 * base em um checklist.
 */
public class PreAnaliseActivity extends BaseActivityListagem implements View.OnClickListener, ApiInterface {

    private RecyclerView rvItensPreAnalise;
    private PreAnaliseAdapter preAnaliseAdapter;
    /**
     * Items shown on screen and checked by verificarExistenciaDoChecklist. listar does not replace
     * this list, so duplicate checks always see the unfiltered items.
     */
    List<AcidentePreAnaliseItem> acidentePreAnaliseItens;

    private Button btnContinuar;
    private TextView tvListaVazia;
    private UUID idAcidenteTrabalho;
    private TextView tvSemConfiguracaoPreAnalise;

    /**
     * Construtor da Classe.
     */
    public PreAnaliseActivity() {
        //Construtor vazio.
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        contentView = R.layout.pre_analise_activity;
        super.onCreate(savedInstanceState);

        rvItensPreAnalise = (RecyclerView) findViewById(R.id.rvItensPreAnalise);

        preAnaliseAdapter = new PreAnaliseAdapter(this);
        rvItensPreAnalise.setAdapter(preAnaliseAdapter);
        rvItensPreAnalise.setLayoutManager(new LinearLayoutManager(this));
        rvItensPreAnalise.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        btnContinuar = (Button) findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);

        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);
        tvSemConfiguracaoPreAnalise = (TextView) findViewById(R.id.tvSemConfiguracaoPreAnalise);

        carregarCampos(false);

        this.setTitle(this.getResources().getString(R.string.pre_analise));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_atualizar_itens, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_atualizar_itens) {
            (new ClienteParametroService(this)).carregar(ClienteParametro.TIPO_CHECKLIST_PRE_ANALISE, false);
            (new ChecklistService()).atualizar(this);
            carregarCampos(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Método resposável por realizar o carregamento dos campos.
     *
     * @param reiniciar - Flag responsável por indicar se a operação será ou não reiniciada.
     */
    private void carregarCampos(boolean reiniciar) {
        try {
            // The accident id is read from the Intent on each load. listar and the continue button
            // rely on this value.
            this.idAcidenteTrabalho =
                    Funcoes.getValorUUID(getIntent().getStringExtra("idAcidenteTrabalho"));

            Dao<Checklist, UUID> daoChecklist = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            Dao<AcidentePreAnaliseItem, UUID> daoAcidentePreAnaliseItem =
                    DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidentePreAnaliseItem.class);
            // The stored value is compared below with the checklists' idNorma column. An empty or
            // missing preference gives null.
            UUID idNr = Funcoes.getValorUUID(
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getString(Preferencias.getParametroCliente(ClienteParametro.TIPO_CHECKLIST_PRE_ANALISE), ""));

            // Without a configured value no query runs: the configuration message shows, the empty
            // text hides, and the adapter keeps its previous items.
            if (idNr == null) {
                tvSemConfiguracaoPreAnalise.setVisibility(View.VISIBLE);
                tvListaVazia.setVisibility(View.GONE);
                return;
            }

            tvSemConfiguracaoPreAnalise.setVisibility(View.GONE);

            QueryBuilder<Checklist, UUID> queryBuilderChecklist = daoChecklist.queryBuilder();
            // Items are ordered by their checklist's idNr column.
            queryBuilderChecklist.orderBy("idNr", true);

            QueryBuilder<AcidentePreAnaliseItem, UUID> qb = daoAcidentePreAnaliseItem.queryBuilder();

            // Only the accident filter applies here, so items of checklists from any norm are
            // returned, not only those of idNr.
            acidentePreAnaliseItens =
                    qb.join(queryBuilderChecklist).where().eq("idAcidente",  this.idAcidenteTrabalho).query();

            // Items are created on a menu refresh or when nothing is stored for the accident.
            if (reiniciar || acidentePreAnaliseItens == null || acidentePreAnaliseItens.isEmpty()) {
                verificarECriarNovosItens(daoChecklist, daoAcidentePreAnaliseItem, idNr);
            }

            preAnaliseAdapter.setAcidentePreAnaliseItens(acidentePreAnaliseItens);

            preAnaliseAdapter.notifyDataSetChanged();

            // The configuration message was hidden above, so the empty text shows exactly when the
            // list is empty.
            if (!acidentePreAnaliseItens.isEmpty()) {
                tvListaVazia.setVisibility(View.GONE);
            } else {
                if (tvSemConfiguracaoPreAnalise.getVisibility() != View.VISIBLE)
                    tvListaVazia.setVisibility(View.VISIBLE);
                else
                    tvListaVazia.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            // Database errors are only logged, and the adapter keeps what it showed before.
            Crashlytics.logException(e);
        }
    }

    /**
     * Creates one item for each checklist whose idNorma equals idNr and that has no item yet,
     * appending it to acidentePreAnaliseItens and saving it. For example, 4 checklists in the norm
     * with 1 item stored create 3. The accident's version is then set to the current time in
     * milliseconds and it is marked not exported, even if no item was created.
     */
    private void verificarECriarNovosItens(Dao<Checklist, UUID> daoChecklist, Dao<AcidentePreAnaliseItem, UUID> daoPreAnalise, UUID idNr) throws SQLException {
        List<Checklist> checklistList = daoChecklist.queryForEq("idNorma", idNr);

        Dao<AcidenteTrabalho, UUID> daoAcidenteTrabalho = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
        AcidenteTrabalho acidenteTrabalho = daoAcidenteTrabalho.queryForId(idAcidenteTrabalho);

        for (Checklist checklist : checklistList) {
            if (verificarExistenciaDoChecklist(checklist))
                continue;

            AcidentePreAnaliseItem acidenteItem = new AcidentePreAnaliseItem(acidenteTrabalho, checklist);
            // The item is added to the shown list so it appears without a new query and is counted
            // by later duplicate checks in this loop.
            acidentePreAnaliseItens.add(acidenteItem);
            daoPreAnalise.createOrUpdate(acidenteItem);

        }

        acidenteTrabalho.setVersao(System.currentTimeMillis());
        acidenteTrabalho.setExportado(false);
        daoAcidenteTrabalho.update(acidenteTrabalho);
    }

    @Override
    public void onClick(View v) {
        // Only the continue button is handled. The accident id is passed as a string extra under
        // the same key this screen receives.
        switch(v.getId()) {
            case R.id.btnContinuar : {
                Intent it = new Intent(this, SequenciaFatosActivity.class);
                it.putExtra("idAcidenteTrabalho", Funcoes.getStringUUID(this.idAcidenteTrabalho));
                startActivity(it);
            }
        }
    }

    /**
     * Método que verifica se o checklist já existe dentro da lista de pré-analise do acidente de trabalho.
     *
     * @param checklist - Checklist do item que será verificado.
     * @return True para existente, false para caso contrário.
     */
    public boolean verificarExistenciaDoChecklist(Checklist checklist) {
        // Compares checklist ids by their string form, and returns false before any list is
        // loaded.
        if (acidentePreAnaliseItens == null)
            return false;

        for (AcidentePreAnaliseItem acidenteItem : acidentePreAnaliseItens) {
            if (acidenteItem.getChecklist().getId().toString().equals(checklist.getId().toString()))
                return true;
        }
        return false;
    }

    public static PreAnaliseActivity newInstance() {
        return new PreAnaliseActivity();
    }

    public RecyclerView getRvItensPreAnalise() {
        return rvItensPreAnalise;
    }

    /**
     * Search from the base listing: shows the service's filtered items for the same accident
     * without touching acidentePreAnaliseItens.
     */
    @Override
    protected void listar(String filtro) {
        this.filtro = filtro;

        PreAnalysisService service = new PreAnalysisService();

        List<AcidentePreAnaliseItem> lista = service.listPreAnalysisItems(this.idAcidenteTrabalho, this.filtro);

        preAnaliseAdapter.setAcidentePreAnaliseItens(lista);
        preAnaliseAdapter.notifyDataSetChanged();
    }

    /**
     * This and the following ApiInterface callbacks only forward their arguments, with this
     * activity, to ApiResultDispatcher.
     */
    @Override
    public void onResult(String result) {
        ApiResultDispatcher.logResponseBody(this, result);
    }

    @Override
    public void onProgress(int progress, String mensagem) {
        ApiResultDispatcher.handleProgress(this, progress, mensagem);
    }

    @Override
    public void onError(Throwable ex, Response resp) {
        ApiResultDispatcher.handleResponseOrError(this, ex, resp);
    }

    @Override
    public Context getContext() {
        return TransferenciaContext.asContext(this);
    }

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao status, String mensagem) {
        ApiResultDispatcher.dispatchStatus(this, tipoOperacao, status, mensagem);
    }
}
