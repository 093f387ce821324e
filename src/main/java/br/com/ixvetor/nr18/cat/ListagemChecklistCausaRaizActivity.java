/*
 * Shows the root-cause list for one accident, where each AcidenteCausa row links the accident to a
 * Checklist of the group passed in the Intent. carregarCampos reads the existing rows through an
 * ORMLite join. On first use, or on a refresh from the menu, it creates rows for the group's
 * checklists that have none yet, then attaches each cause's actions from AcaoService.
 * acidenteCausas is handed to the adapter, so the position returned by the action screen and the
 * list set by listar both index the rows the user sees.
 */
package br.com.ixvetor.nr18.cat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.ChecklistCausaRaizAdapter;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.gms.common.util.CollectionUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class ListagemChecklistCausaRaizActivity extends BaseActivityListagem implements View.OnClickListener {

    private RecyclerView rvItensChecklistCausaRaiz;
    private ChecklistCausaRaizAdapter checklistCausaRaizAdapter;

    private Button btnContinuar;
    private TextView tvListaVazia;
    /**
     * Both ids are read again from the Intent extras on every carregarCampos call, and listar
     * depends on them, so the first load must have run before a search.
     */
    private UUID idAcidenteTrabalho;
    /**
     * Rows currently shown. carregarCampos and listar replace it, and onActivityResult indexes it
     * by adapter position, so it must stay the same list handed to the adapter.
     */
    List<AcidenteCausa> acidenteCausas;

    private UUID idGrupo;

    public ListagemChecklistCausaRaizActivity() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After an action is registered for a cause, only that cause's actions are read again and
        // only its row is redrawn, instead of reloading the whole list.
        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_ACAO) {
            if (resultCode == RESULT_OK) {
                // The launched screen returns the row position, and a missing extra falls back to
                // 0, the first row.
                Integer posicao = data.getIntExtra("posicao", 0);

                AcidenteCausa acidenteCausa = acidenteCausas.get(posicao);
                acidenteCausa.setAcoes(new AcaoService().listarPorReferenciaEOrigem(null, null, acidenteCausas.get(posicao).getId()));

                checklistCausaRaizAdapter.notifyItemChanged(posicao);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Focus is cleared before finish() so a focused field gets its focus-lost callback while
        // the activity is still alive.
        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }

        finish();
        Toast.makeText(getApplicationContext(), "Informações salvas com sucesso!",
                Toast.LENGTH_LONG).show();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        contentView = R.layout.activity_listagem_causa_raiz;
        super.onCreate(savedInstanceState);

        rvItensChecklistCausaRaiz = (RecyclerView) findViewById(R.id.rvItensChecklistCausaRaiz);

        checklistCausaRaizAdapter = new ChecklistCausaRaizAdapter(this);
        rvItensChecklistCausaRaiz.setAdapter(checklistCausaRaizAdapter);
        rvItensChecklistCausaRaiz.setLayoutManager(new LinearLayoutManager(this));
        rvItensChecklistCausaRaiz.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);

        // Passing false means rows are created only if the accident has none yet.
        carregarCampos(false);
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
            // The refresh item passes true, so checklists added to the group since the last load
            // get a cause row even when the list is not empty.
            carregarCampos(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void carregarCampos(boolean reiniciar) {
        try {
            Dao<Checklist, UUID> daoChecklist = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            Dao<AcidenteCausa, UUID> daoAcidenteCausa = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteCausa.class);
            Funcoes.getValorUUID(
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getString(Preferencias.getParametroCliente(ClienteParametro.TIPO_CHECKLIST_FATORES), ""));

            idAcidenteTrabalho = Funcoes.getValorUUID(getIntent().getStringExtra("idAcidenteTrabalho"));
            idGrupo = Funcoes.getValorUUID(getIntent().getStringExtra("idGrupo"));

            QueryBuilder<Checklist, UUID> queryBuilderChecklist = daoChecklist.queryBuilder();
            QueryBuilder<AcidenteCausa, UUID> queryBuilderAcidenteCausa = daoAcidenteCausa.queryBuilder();
            // The join keeps only causes of this accident whose checklist belongs to idGrupo.
            // Causes linked to other groups stay in the database but are not shown.
            queryBuilderChecklist.where().eq("idGrupo",  idGrupo);
            queryBuilderAcidenteCausa.where().eq("idAcidente",  idAcidenteTrabalho);
            queryBuilderAcidenteCausa.join(queryBuilderChecklist);

            acidenteCausas = queryBuilderAcidenteCausa.query();

            // Creation runs on a refresh or when no rows exist. Otherwise the stored rows are
            // shown as they are.
            if (reiniciar || CollectionUtils.isEmpty(acidenteCausas)) {
                List<Checklist> checklists = daoChecklist.queryForEq("idGrupo", idGrupo);

                Dao<AcidenteTrabalho, UUID> daoAcidenteTrabalho = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
                AcidenteTrabalho acidenteTrabalho = daoAcidenteTrabalho.queryForId(idAcidenteTrabalho);
                for (Checklist checklist : checklists) {
                    // Checklists that already have a cause in the list are skipped, so repeating a
                    // refresh never duplicates rows. For example, with 5 checklists in the group
                    // and 3 causes stored, only 2 rows are created.
                    if (verificarExistenciaDoChecklist(checklist))
                        continue;

                    AcidenteCausa acidenteCausa = new AcidenteCausa();
                    acidenteCausa.setChecklist(checklist);
                    acidenteCausa.setAcidenteTrabalho(acidenteTrabalho);
                    // The new row goes into the shown list as well as the database, so no second
                    // query is needed to display it.
                    acidenteCausas.add(acidenteCausa);
                    daoAcidenteCausa.createOrUpdate(acidenteCausa);
                }

                // The accident's version becomes the current time in milliseconds and it is marked
                // as not exported, even when the loop created nothing.
                acidenteTrabalho.setVersao(System.currentTimeMillis());
                acidenteTrabalho.setExportado(false);
                daoAcidenteTrabalho.update(acidenteTrabalho);
            }

            // Actions are looked up for each cause by its id, one query per row.
            for (AcidenteCausa acidenteCausa : acidenteCausas) {
                acidenteCausa.setAcoes(new AcaoService().listarPorReferenciaEOrigem(null, null, acidenteCausa.getId()));
            }
            checklistCausaRaizAdapter.setAcidenteCausas(acidenteCausas);
            checklistCausaRaizAdapter.notifyDataSetChanged();
            if (acidenteCausas.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            // On a database error the exception is only logged. The adapter keeps the rows it
            // already had and the empty text is left unchanged.
            Crashlytics.logException(e);
        }
    }

    /**
     * Matches on the string form of the checklist id, and reports false when no list has been
     * loaded yet.
     */
    public boolean verificarExistenciaDoChecklist(Checklist checklist) {
        if (acidenteCausas == null)
            return false;

        for (AcidenteCausa acidenteCausa : acidenteCausas) {
            if (acidenteCausa.getChecklist().getId().toString().equals(checklist.getId().toString()))
                return true;
        }
        return false;
    }


    @Override
    public void onClick(View v) {
    }

    public static ListagemChecklistCausaRaizActivity newInstance() {
        return new ListagemChecklistCausaRaizActivity();
    }

    public RecyclerView getRvItensChecklistCausaRaiz() {
        return rvItensChecklistCausaRaiz;
    }

    /**
     * Search from the base listing: AccidentCauseService returns the causes of this accident and
     * group that match the filter. acidenteCausas is replaced so the positions used in
     * onActivityResult match the filtered rows.
     */
    @Override
    protected void listar(String filtro) {
        this.filtro = filtro;

        AccidentCauseService service = new AccidentCauseService();

        List<AcidenteCausa> lista = service.listAccidentCausesWithDescription(this.idAcidenteTrabalho, this.idGrupo, filtro);

        acidenteCausas = lista;
        checklistCausaRaizAdapter.setAcidenteCausas(lista);
        checklistCausaRaizAdapter.notifyDataSetChanged();
    }
}
