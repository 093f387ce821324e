/*
 * Searches the local ParteCorpo table and shows up to 100 matches in a RecyclerView, with a
 * placeholder text shown when nothing matches. The adapter and placeholder fields used by listar
 * are only set in onCreate, so listar depends on onCreate having run. Each search writes its query
 * back into the current intent, and onCreateOptionsMenu reads it from there to refill the expanded
 * SearchView. onNewIntent swaps in the incoming intent, so that refill uses the latest one.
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
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class SearchableParteCorpoActivity extends BaseActivityListagem {

    private RecyclerView rvPesquisa;
    private ParteCorpoAdapter adapterPesquisa;
    private TextView tvListaVazia;

    @Override
    protected void listar(String query) {
        try {
            Dao<ParteCorpo,Long> parteCorpoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(),ParteCorpo.class);
            QueryBuilder<ParteCorpo,Long> builder = parteCorpoDao.queryBuilder();
            // The clause built here is ativo = true AND (descricao LIKE q OR detalhe LIKE q OR
            // descricaoDetalheNormalizado LIKE normalized q). The column names come from
            // SituacaoGeradora constants whose values are "ativo" and "descricao".
            Where<ParteCorpo,Long> where = builder.where();
            where.eq(SituacaoGeradora.COLUNA_ATIVO, true);
            where.like("descricao",FuncoesString.argContains(query)).or().like("detalhe", FuncoesString.argContains(query)).or().like("descricaoDetalheNormalizado", FuncoesString.argNormalizedContains(query));
            // junta o filtro de ativo e o grupo de OR com AND
            where.and(2);
            builder.orderBy(SituacaoGeradora.COLUNA_DESCRICAO,true);
            // Results are sorted ascending by descricao and capped at 100 rows, so a broad query
            // such as a single letter shows at most the first 100 alphabetically.
            List<ParteCorpo> partesCorpo = builder.limit(100L).query();
            // Saving the query in the intent lets onCreateOptionsMenu put the same text back into
            // the SearchView when the menu is rebuilt.
            getIntent().putExtra(SearchManager.QUERY, query);
            adapterPesquisa.setItens(partesCorpo);
            adapterPesquisa.notifyDataSetChanged();

            // The empty-list text is shown only when the query matched nothing, and hidden again
            // on the next non-empty result.
            if (partesCorpo.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            // On a database error the exception is only logged, and the adapter keeps whatever
            // list it showed before.
            br.com.ixvetor.utils.Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        rvPesquisa = (RecyclerView) findViewById(R.id.rvPesquisa);
        adapterPesquisa = new ParteCorpoAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        setTitle("Partes do Corpo");

        // The subtitle is only set when an action bar exists, so layouts without one don't throw.
        if(getSupportActionBar()!=null) getSupportActionBar().setSubtitle(R.string.pesquisa);

        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        MenuItem itemMenu = menu.findItem(R.id.menu_buscar);
        // The search item is expanded before reading its action view so the field is open and
        // ready for typing.
        itemMenu.expandActionView();
        SearchView searchView = (SearchView) itemMenu.getActionView();
        if (getIntent().hasExtra(SearchManager.QUERY)) {
            // Passing false only fills in the text and does not submit it, so restoring the query
            // does not start another search.
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY),false);
        }
        return result;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls, including the query restore in the
        // menu, see the new search.
        setIntent(intent);
    }

}
