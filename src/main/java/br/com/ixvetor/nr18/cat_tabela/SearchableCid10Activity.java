/*
 * Search screen for Cid10 codes backed by the local ORMLite table. listar filters active rows by
 * matching the search text against descricaoNormalizada, shows at most 100 of them, and toggles
 * the empty-list message. The last query is saved as an extra on the current intent.
 * onCreateOptionsMenu opens the search field and restores that text without submitting it, and
 * onNewIntent makes later getIntent calls return the newest intent.
 */
package br.com.ixvetor.nr18.cat_tabela;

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

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class SearchableCid10Activity extends BaseActivityListagem {
    private static final Long TAMANHO_PAGINA = 20L;
    private RecyclerView rvPesquisa;
    private Cid10Adapter adapterPesquisa;
    private TextView tvListaVazia;

    private LinearLayoutManager layoutManager;

    private Long pagina = 0L;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private SearchView searchView;
    private String filtroPesquisa = "";

    @Override
    protected void listar(String query) {
        try {
            Dao<Cid10, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cid10.class);
            QueryBuilder<Cid10, Long> builder = dao.queryBuilder();
            // Both conditions are chained with and(), and only the normalized column is searched,
            // using FuncoesString.argNormalizedContains for the pattern.
            builder.where().eq("ativo", true)
                    .and().like("descricaoNormalizada", FuncoesString.argNormalizedContains(query));
            // No orderBy, so row order is whatever the database returns, cut at 100.
            List<Cid10> data = builder.limit(100l).query();

            // Kept on the intent so the search field can be refilled from it in
            // onCreateOptionsMenu.
            getIntent().putExtra("query", query);

            adapterPesquisa.setItens(data);
            adapterPesquisa.notifyDataSetChanged();

            // The empty-list message is visible exactly when the result list is empty.
            if (data.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }

        } catch (SQLException ex) {
            // On a SQL error the previous list stays on screen and the error is only logged.
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;

        super.onCreate(savedInstanceState);
        rvPesquisa = (RecyclerView) findViewById(R.id.rvPesquisa);
        adapterPesquisa = new Cid10Adapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        // The layout manager is kept in a field as well as being set on the RecyclerView.
        layoutManager = new LinearLayoutManager(this);
        rvPesquisa.setLayoutManager(layoutManager);
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        super.setTitle("Códigos CID");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superReturn = super.onCreateOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.menu_buscar);
        // Opens the search field as soon as the menu is created.
        item.expandActionView();

        // The SearchView is kept in a field, unlike in the other search screens.
        searchView = (SearchView) item.getActionView();
        if (getIntent().hasExtra("query")) {
            // Restores the saved text; false means no new search is submitted.
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }

        return superReturn;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later getIntent calls, including the hasExtra check above, read this intent.
        setIntent(intent);
    }
}
