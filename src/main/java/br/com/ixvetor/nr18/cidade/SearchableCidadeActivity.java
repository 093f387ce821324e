/*
 * City search screen. The listar override queries local Cidade rows whose name or accent-free name
 * matches the search text, shows up to 100 of them in a CidadeAdapter, and switches an empty-list
 * message on or off. Tapping a row makes the adapter set the result and finish this activity.
 * onCreate sets the layout before the base class initialises. The options menu opens the search
 * field at once and pre-fills any query passed in.
 */
package br.com.ixvetor.nr18.cidade;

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
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class SearchableCidadeActivity extends BaseActivityListagem{

    private CidadeAdapter adapterPesquisa;
    private RecyclerView rvPesquisa;
    private TextView tvListaVazia;
    private SearchView searchView;

    @Override
    protected void listar(String query) {

        try {
            QueryBuilder<Cidade, ?> queryBuilder = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cidade.class).queryBuilder();
            Where<Cidade, ?> where = queryBuilder.where();

            where.like("nome", FuncoesString.argContains(query)).or().like("nomeNormalizado", FuncoesString.argNormalizedContains(query));
            List<Cidade> itens = queryBuilder.limit(100L).query();

            // Keeps the last query in the activity's current intent extras under "query".
            getIntent().putExtra("query", query);

            adapterPesquisa.setItens(itens);
            // setItens only swaps the list reference, so the RecyclerView has to be told to
            // redraw.
            adapterPesquisa.notifyDataSetChanged();
            if (itens.isEmpty()){
                tvListaVazia.setVisibility(View.VISIBLE);
            }
            else{
                tvListaVazia.setVisibility(View.GONE);
            }
        } catch (SQLException erro) {
            Crashlytics.logException(erro);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // contentView is assigned before super.onCreate runs, so the base class sees this layout.
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        rvPesquisa = findViewById(R.id.rvPesquisa);
        // The adapter gets this activity so that a tap can set the result and finish this screen.
        adapterPesquisa = new CidadeAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        this.setTitle("Cidades");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        // listar uses this view, so it must not run before onCreate has found it.
        tvListaVazia = findViewById(R.id.tvListaVazia);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        MenuItem buscarMenuItem = menu.findItem(R.id.menu_buscar);
        // The search item is expanded immediately, so the search field is open as soon as the
        // screen appears.
        buscarMenuItem.expandActionView();
        searchView = (SearchView) buscarMenuItem.getActionView();

        if (getIntent().hasExtra(SearchManager.QUERY)){
            // A query from the launching intent is filled in without submitting it (false).
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }

        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent makes later getIntent calls, including the putExtra in listar, act
        // on the newest intent. It does not start a search by itself.
        setIntent(intent);
    }
}
