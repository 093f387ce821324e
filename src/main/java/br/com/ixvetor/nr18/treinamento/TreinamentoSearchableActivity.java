/*
 * Lists the local training models, or the DDS models when opened with the "action_dds" action,
 * filtered by description, and returns the tapped model's id to the caller. onCreate fixes the
 * mode in typeDds, and that flag then drives the adapter, the title, the query filtering, the
 * permission checked and the action passed to the edit screen. listar fills the adapter from the
 * database and is run again through relistar when the edit screen returns RESULT_OK. onNewIntent
 * stores each new intent so that later getIntent calls, such as reading the search query in
 * onCreateOptionsMenu, see that intent.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Picker of the training models, or of the DDS models when the intent action is "action_dds". The
 * chosen model's id returns as a String under "idPesquisa". The button adds a model and the row
 * icon edits one, both in TreinamentoCadastroActivity (request 205).
 */
public class TreinamentoSearchableActivity extends BaseActivityListagem implements TreinamentoAdapter.OnItemClickListener, View.OnClickListener {

    private TreinamentoAdapter adapterPesquisa;
    private TextView tvListaVazia;
    private boolean typeDds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        contentView = R.layout.searchable_fab_activity;
        super.onCreate(savedInstanceState);

        // Comparing from the literal side means an intent with no action reads as false, which
        // gives the training mode.
        typeDds = "action_dds".equals(getIntent().getAction());

        RecyclerView rvPesquisa = findViewById(R.id.rvPesquisa);
        adapterPesquisa = new TreinamentoAdapter(this, this);
        // The adapter gets the mode before it is attached, so the first rows it binds already use
        // it.
        adapterPesquisa.setTypeDds(typeDds);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        FloatingActionButton fabNovo = findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(this);

        setTitle(typeDds ? R.string.dds_model : R.string.training_model);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = findViewById(R.id.tvListaVazia);
    }

    /**
     * Models not deleted whose description contains the filter, ordered by description. Outside
     * DDS the DDS models are left out.
     */
    @Override
    protected void listar(String filtro) {
        // A null filter is kept as an empty string in the inherited field, so the same text can be
        // used when the list is run again.
        this.filtro = filtro != null ? filtro : "";
        try {
            // A new DAO is created on each call, and the query runs on the calling thread.
            TreinamentoDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Treinamento.class);
            QueryBuilder<Treinamento, UUID> queryBuilder = dao.queryBuilder();
            // A null deletion timestamp is what marks a row as not deleted, and the LIKE pattern
            // for the filter comes from FuncoesString.argContains.
            queryBuilder.where().isNull(Treinamento.COLUNA_EXCLUIDO_EM)
                    .and().like(Treinamento.COLUNA_DESCRICAO, FuncoesString.argContains(this.filtro));
            queryBuilder.orderBy(Treinamento.COLUNA_DESCRICAO, true);
            List<Treinamento> treinamentos = queryBuilder.query();
            // The DDS row is taken out in memory after the query, so the empty label below counts
            // the list after removal: outside DDS, a list holding only the DDS model shows as
            // empty.
            new TreinamentoService(this).removeDdsCodeIfNeeded(treinamentos, typeDds);

            adapterPesquisa.setItens(treinamentos);
            adapterPesquisa.notifyDataSetChanged();
            tvListaVazia.setVisibility(treinamentos.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (SQLException e) {
            // On a database error the adapter and the empty label keep their previous state.
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabNovo) {
            // The permission checked depends on the mode, and when it is refused the method
            // returns without opening anything.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, typeDds ? Permissao.DDS_MODEL_MAINTENANCE : Permissao.TREINAMENTO_MODELO)) {
                return;
            }
            Intent intent = new Intent(this, TreinamentoCadastroActivity.class);
            // The action is passed on so the edit screen opens in the same training or DDS mode.
            intent.setAction(getIntent().getAction());
            startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_TREINAMENTO);
        }
    }

    @Override
    public void onItemClick(Treinamento treinamento) {
        Intent data = new Intent();
        // The id is sent as a String built by Funcoes.getStringUUID, and callers read it back
        // under "idPesquisa".
        data.putExtra("idPesquisa", Funcoes.getStringUUID(treinamento.getId()));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A model saved or deleted in the edit screen shows up in the list at once.
        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_TREINAMENTO && resultCode == RESULT_OK) {
            relistar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class runs first, and menu_buscar must be in the menu by then, because
        // findItem's result is used without a null check.
        boolean retorno = super.onCreateOptionsMenu(menu);
        // The search field opens expanded, which lists the models with an empty filter.
        MenuItem menuItem = menu.findItem(R.id.menu_buscar);
        menuItem.expandActionView();
        SearchView searchView = (SearchView) menuItem.getActionView();
        // A query passed in the intent fills the field, and the false argument means it is not
        // submitted.
        if (getIntent().hasExtra(SearchManager.QUERY)) {
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }
        return retorno;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
