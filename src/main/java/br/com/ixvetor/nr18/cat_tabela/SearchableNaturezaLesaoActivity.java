/*
 * Search screen for NaturezaLesao rows stored by NaturezaLesaoService. listar filters active rows
 * whose descricao, detalhe or precomputed descricaoDetalheNormalizado matches the search text. It
 * sorts them by description, shows up to 100, and toggles the empty message. The query is saved on
 * the intent and put back into the search field when the menu is built.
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
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class SearchableNaturezaLesaoActivity extends BaseActivityListagem {

    private NaturezaLesaoAdapter adapterPesquisa;
    private RecyclerView rvPesquisa;
    private TextView tvListaVazia;

    @Override
    protected void listar(String query) {
        try {
            Dao<NaturezaLesao, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), NaturezaLesao.class);
            QueryBuilder<NaturezaLesao, Long> builder = dao.queryBuilder();
            // Two pending clauses are built here: the ativo test, and a single OR chain over three
            // columns. and(2) below combines them. The raw columns use the plain pattern, and the
            // normalized column, filled by NaturezaLesaoService, uses
            // FuncoesString.argNormalizedContains.
            Where<NaturezaLesao, Long> where = builder.where();
            where.eq("ativo", Boolean.TRUE);
            where.like("descricao", FuncoesString.argContains(query))
                    .or().like("detalhe", FuncoesString.argContains(query))
                    .or().like("descricaoDetalheNormalizado", FuncoesString.argNormalizedContains(query));
            // ativo AND (descricao OR detalhe OR normalizado)
            where.and(2);
            // Alphabetical by description; at most 100 rows are loaded.
            builder.orderBy("descricao", true);
            List<NaturezaLesao> data = builder.limit(100l).query();

            // Stored so the next onCreateOptionsMenu can put the text back in the search field.
            getIntent().putExtra("query", query);
            adapterPesquisa.setItens(data);
            adapterPesquisa.notifyDataSetChanged();

            // Swaps between the list and the empty-result message.
            if (data.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }
        } catch (SQLException ex) {
            // Query failures are only logged; the adapter is not cleared.
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;

        super.onCreate(savedInstanceState);
        rvPesquisa = (RecyclerView) findViewById(R.id.rvPesquisa);
        // The adapter gets this activity so it can be used as the host for row views.
        adapterPesquisa = new NaturezaLesaoAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        super.setTitle("Natureza Lesão");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superReturn = super.onCreateOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.menu_buscar);
        // The search action is expanded immediately so the field is ready for typing.
        item.expandActionView();

        SearchView searchView = (SearchView) item.getActionView();
        if (getIntent().hasExtra("query")) {
            // Restores the last query text without submitting it.
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }

        return superReturn;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent pointing at the newest intent, which is where listar stores the query
        // and where onCreateOptionsMenu looks for it.
        setIntent(intent);
    }
}
