/*
 * Shows a searchable list of the selected project's occupations and a button that opens the
 * registration screen. listar runs the search through OcupacaoProjetoDao and refreshes the adapter
 * and the empty-list label. The current query text is kept as a SearchManager.QUERY extra on the
 * activity's intent. onCreateOptionsMenu puts that text back into the search field, onClick
 * forwards it to the registration screen, and onActivityResult uses the text returned by that
 * screen to search again. onNewIntent swaps in the newest intent so these reads see the latest
 * query.
 */
package br.com.ixvetor.nr18.cbo;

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
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class SearchableOcupacaoProjetoActivity extends BaseActivityListagem implements View.OnClickListener {

    private RecyclerView rvPesquisa;
    private OcupacaoProjetoAdapter adapterPesquisa;
    FloatingActionButton fabNovo;
    private TextView tvListaVazia;

    /**
     * Without a selected project only a message is shown, and the list keeps whatever it displayed
     * before.
     */
    @Override
    protected void listar(String query) {
        if (Moblean.getIdProjetoSelecionado() == null) {
            Funcoes.mostrarMensagem(this, R.string.antes_de_realizar_acao_selecione_projeto);
        } else {
            final OcupacaoProjetoDao ocupacaoProjetoDao = new OcupacaoProjetoDao();
            final List<OcupacaoProjeto> ocupacaoProjetos = ocupacaoProjetoDao.listarPorFiltro(Moblean.getIdProjetoSelecionado(), query);
            // Keeping the query on the intent lets the registration screen and the search field
            // get it back later.
            getIntent().putExtra(SearchManager.QUERY, query);

            adapterPesquisa.setOcupacoesProjeto(ocupacaoProjetos);
            adapterPesquisa.notifyDataSetChanged();

            // An empty result shows the empty-list label, and any other result hides it.
            if (ocupacaoProjetos.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When registration ends with RESULT_OK, the search is run again with the query carried in the
     * returned data. A cancelled registration leaves the list as it is. Other request codes go to
     * the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_CADASTRO_OCUPACAO_PROJETO:
                if (resultCode == RESULT_OK) {
                    final String query = data.getStringExtra(SearchManager.QUERY);
                    listar(query);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabNovo:
                // When the user lacks permission to register occupations, the registration screen
                // is not opened.
                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.TRABALHADOR_OCUPACAO_CADASTRAR)) {
                    return;
                }
                Intent intent = new Intent(SearchableOcupacaoProjetoActivity.this, CadastroOcupacaoProjetoActivity.class);
                // Passes the current search text so the registration screen can return it in its
                // result.
                intent.putExtra(SearchManager.QUERY, getIntent().getStringExtra(SearchManager.QUERY));
                startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_OCUPACAO_PROJETO);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This layout is assigned before super.onCreate. The findViewById calls below expect it to
        // contain rvPesquisa, fabNovo and tvListaVazia.
        contentView = R.layout.searchable_fab_activity;
        super.onCreate(savedInstanceState);

        rvPesquisa = findViewById(R.id.rvPesquisa);

        adapterPesquisa = new OcupacaoProjetoAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);

        // Lays the results out as a vertical list with dividers between items.
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rvPesquisa.setLayoutManager(layoutManager);
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        fabNovo = findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(this);

        setTitle("Funções");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = findViewById(R.id.tvListaVazia);
    }


    /**
     * Expands the search action as soon as the menu is built. If the intent carries a query, that
     * text is put back into the field. Passing false does not submit it, so no search runs from
     * this step alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean result = super.onCreateOptionsMenu(menu);
        final MenuItem menuItem = menu.findItem(R.id.menu_buscar);
        menuItem.expandActionView();
        final SearchView searchView = (SearchView) menuItem.getActionView();

        if (getIntent().hasExtra(SearchManager.QUERY)) {
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }

        return result;
    }

    /**
     * Without setIntent, getIntent would keep returning the first intent, so a new query would not
     * reach listar's extra, the search field or the registration screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
