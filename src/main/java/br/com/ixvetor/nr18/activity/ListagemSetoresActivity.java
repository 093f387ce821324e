/*
 * Shows the sectors of one project in a list and, depending on the launching intent's action,
 * either lets the user pick a sector to start a checklist or edit a checklist template, with a
 * create button and an export menu. The project is read once, when the activity object is built,
 * and every listing is scoped to its id. listar is the refresh path: onCreate calls it with an
 * empty key once the adapter and empty-list label exist, while onResume and onResult call
 * relistar. Sector creation and edits go through SetorService, with this activity passed as the
 * listener for the results.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.SetorAdapter;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.TransferenciaContext;
import br.com.ixvetor.nr18.setor.SetorAdapterListener;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Lists the sectors of the project selected when the activity was constructed. Filtering works on
 * the project's stored rows.
 */
public class ListagemSetoresActivity extends BaseActivityListagem implements View.OnClickListener, ApiInterface,
        SetorAdapterListener {

    /**
     * Final, so later changes to the selected project are not seen by this instance.
     */
    private final Obra obra;
    private TextView txtListaVazia;
    private FloatingActionButton btnNovo;
    private SetorAdapter setorAdapter;

    /**
     * Runs at instantiation, before onCreate; getProjetoSelecionado falls back to an empty Obra,
     * so obra is never null here.
     */
    public ListagemSetoresActivity() {
        obra = Moblean.getProjetoSelecionado();
    }

    @Override
    public void listar(String chave) {
        List<Setor> lista;
        // An empty key reloads from storage. Any other key filters the project's stored rows by
        // name, ignoring case.
        if (chave.isEmpty()) {
            SetorService service = new SetorService();
            lista = service.listarPorIdProjeto(obra.getId());
            setorAdapter.setSetores(lista);
        } else {
            lista = new ArrayList<>();
            for (Setor setor : new SetorService().listarPorIdProjeto(obra.getId())) {
                // Both sides are lowercased, so the key "bloc" matches a sector named "Bloco A".
                if (setor.getNome().toLowerCase().contains(chave.toLowerCase())) {
                    lista.add(setor);
                }
            }
        }
        // Shared by both branches: the adapter receives the new list and is told the whole data
        // set changed, and the empty label shows only when the list has no rows.
        setorAdapter.setSetores(lista);
        setorAdapter.notifyDataSetChanged();
        txtListaVazia.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        //noinspection SwitchIntDef
        switch (view.getId()) {
            // Reachable only in template-edit mode, the only mode that registers this listener; a
            // blank Setor goes through the same edit flow as an existing one.
            case R.id.btnNovo:
                Setor setor = new Setor();
                SetorService setorService = new SetorService();
                setorService.alterarSetor(setor, getContext(), getActivity(), this);
                break;
        }

    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set when the superclass method
        // runs.
        contentView = R.layout.activity_listagem_setores;
        super.onCreate(savedInstanceState);

        layout = findViewById(R.id.layout);

        btnNovo = findViewById(R.id.btnNovo);
        // Only these two actions change the button and title; any other action leaves both as the
        // layout and activity define them.
        if ("action_start_checklist_choose_environment".equals(getIntent().getAction())) {
            btnNovo.setVisibility(View.GONE);
            setTitle(getString(R.string.selecione_para_iniciar));
        } else if ("action_edit_checklist_template".equals(getIntent().getAction())) {
            btnNovo.setVisibility(View.VISIBLE);
            btnNovo.setOnClickListener(this);
            setTitle(getString(R.string.edicao_de_modelo));
        }

        if (getSupportActionBar() != null) {
            // The subtitle names the project whose sectors are listed.
            getSupportActionBar().setSubtitle(obra.getNome());
        }


        RecyclerView recyclerView = findViewById(R.id.rvSetores);
        setorAdapter = new SetorAdapter(this);
        recyclerView.setAdapter(setorAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));


        txtListaVazia = findViewById(R.id.txtListaVazia);

        // Needs setorAdapter and txtListaVazia, so it must stay after both are assigned.
        listar("");

        // savedInstanceState is null only on first creation, so a recreation such as a rotation
        // does not repeat the automatic export.
        if (savedInstanceState == null && "action_edit_checklist_template".equals(getIntent().getAction())) {
            exportar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ("action_edit_checklist_template".equals(getIntent().getAction())) {
            // The export menu exists only in template-edit mode, so menu_exportacao can be
            // selected only there.
            getMenuInflater().inflate(R.menu.exportacao, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_exportacao) {
            exportar();
            // Returning true consumes the selection, so the superclass does not handle it too.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(String status) {
        // Relists first, then hands the status to the shared logger.
        relistar();
        ApiResultDispatcher.logResponseBody(this, status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        relistar();
    }

    private void exportar() {
        new ChecklistService().exportarConfiguracao(this);
    }

    public void alterarSetor(Setor setor) {
        // Unlike onClick, passes the activity itself as context, activity and listener.
        new SetorService().alterarSetor(setor, this, this, this);
    }

    @Override
    public void atualizaAdapter() {
        setorAdapter.notifyDataSetChanged();
    }

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String status) {
        ApiResultDispatcher.dispatchStatus(this, tipoOperacao, statusOperacao, status);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return TransferenciaContext.asContext(this);
    }

    @Override
    public void onError(Throwable throwable, Response response) {
        ApiResultDispatcher.handleResponseOrError(this, throwable, response);
    }

    @Override
    public void onProgress(int current, String msg) {
        ApiResultDispatcher.handleProgress(this, current, msg);
    }

    @Override
    public void onSetorSalvo(Setor setor) {
        // Appends to the list the adapter already holds without notifying it; the row appears once
        // the adapter is notified, for example through atualizaAdapter or a relisting.
        setorAdapter.getSetores().add(setor);
    }
}
