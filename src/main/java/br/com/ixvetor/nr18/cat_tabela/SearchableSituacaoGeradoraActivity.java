/*
 * Searches the local SituacaoGeradora table and shows matching rows in a RecyclerView, with a
 * placeholder text when nothing matches. listar uses the adapter and placeholder set in onCreate.
 * After each search it stores the query in the current intent, and onCreateOptionsMenu reads it
 * back into the expanded SearchView. onNewIntent replaces the intent, so the menu restores the
 * latest query.
 */
package br.com.ixvetor.nr18.cat_tabela;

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
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class SearchableSituacaoGeradoraActivity extends BaseActivityListagem {

    private RecyclerView rvPesquisa;
    private SituacaoGeradoraAdapter adapterPesquisa;
    private TextView tvListaVazia;
    /**
     * The SearchView is kept in a field once the menu is built, so it is null until
     * onCreateOptionsMenu has run.
     */
    private SearchView searchView;

    @Override
    protected void listar(String query) {
        try {
            Dao<SituacaoGeradora,Long> situacaoGeradoraDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(),SituacaoGeradora.class);
            QueryBuilder<SituacaoGeradora,Long> builder = situacaoGeradoraDao.queryBuilder();
            // Only active rows whose accent-free description contains the accent-free query, capped
            // at 100 rows and with no ordering.
            builder.where().eq(SituacaoGeradora.COLUNA_ATIVO, true).and().like("descricaoNormalizada",FuncoesString.argNormalizedContains(query));
            List<SituacaoGeradora> situacaoGeradoraList = builder.limit(100L).query();
            // The query is written into the intent so a rebuilt menu can show the same text in the
            // SearchView.
            getIntent().putExtra(SearchManager.QUERY, query);
            // The adapter's setter does not refresh the list by itself, so the notify call that
            // follows is needed.
            adapterPesquisa.setSituacoesGeradoras(situacaoGeradoraList);
            adapterPesquisa.notifyDataSetChanged();

            // The placeholder is visible only for an empty result and hidden otherwise.
            if (situacaoGeradoraList.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            // SQL errors are only logged, so the list keeps its previous contents.
            br.com.ixvetor.utils.Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        rvPesquisa = (RecyclerView) findViewById(R.id.rvPesquisa);
        adapterPesquisa = new SituacaoGeradoraAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        setTitle("Situa\u00e7\u00f5es Geradoras");

        // The subtitle is only set when an action bar is present.
        if(getSupportActionBar()!=null) getSupportActionBar().setSubtitle(R.string.pesquisa);

        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        MenuItem itemMenu = menu.findItem(R.id.menu_buscar);
        // The item is expanded first so the SearchView is open when its text is restored.
        itemMenu.expandActionView();
        searchView = (SearchView) itemMenu.getActionView();
        if (getIntent().hasExtra(SearchManager.QUERY)) {
            // With submit set to false the restored text is only displayed, not searched again.
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY),false);
        }
        return result;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The incoming intent replaces the current one without calling super.onNewIntent, so later
        // getIntent calls see the new search.
        setIntent(intent);
    }

}
