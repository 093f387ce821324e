/*
 * Search screen that lists Obra records matched by name through ObraDao.listarPorNome. listar
 * overrides a hook of BaseActivityListagem: it replaces the adapter's items and shows or hides an
 * empty-list message. The menu opens with the search view expanded and filled with the
 * SearchManager.QUERY extra of the current intent, without submitting it.
 */
package br.com.ixvetor.nr18.projeto;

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
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.utils.Crashlytics;

import java.util.List;

public class SearchableEstabelecimentoActivity extends BaseActivityListagem {

    private RecyclerView rvPesquisa;
    private EstabelecimentoAdapter adapterPesquisa;

    private TextView tvListaVazia;

    /**
     * Any exception is only logged, so the previous results and the empty-list message stay as
     * they were.
     */
    @Override
    protected void listar(String query) {
        try {
            ObraDao dao = new ObraDao();
            List<Obra> lista = dao.listarPorNome(query);
            adapterPesquisa.setItens(lista);

            // notifyDataSetChanged redraws the entire list, because the item set is replaced
            // wholesale.
            adapterPesquisa.notifyDataSetChanged();

            if (lista.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate is called, so the layout value is already in place while the
        // base class runs its creation step.
        super.contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        rvPesquisa = findViewById(R.id.rvPesquisa);
        adapterPesquisa = new EstabelecimentoAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        setTitle("Estabelecimentos");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }
        tvListaVazia = findViewById(R.id.tvListaVazia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isCreated = super.onCreateOptionsMenu(menu);
        MenuItem menuItemPesquisar = menu.findItem(R.id.menu_buscar);
        // The item is expanded before its action view is read, so the search field is open when
        // the query is placed in it. setQuery with false fills the field without submitting.
        menuItemPesquisar.expandActionView();
        SearchView searchView = (SearchView) menuItemPesquisar.getActionView();
        if (getIntent().hasExtra(SearchManager.QUERY)) {
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, false);
        }
        return isCreated;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent and runs no search; the query extra is read again only
        // when onCreateOptionsMenu runs.
        setIntent(intent);
    }
}
