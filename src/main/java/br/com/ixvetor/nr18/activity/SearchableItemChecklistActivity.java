/*
 * Searches the local checklist items and shows up to 100 of them in a RecyclerView. onCreate wires
 * the adapter, the list and the empty-state text, then runs listar with an empty query. Each
 * listar call replaces the adapter's items and stores its query in the intent, which
 * onCreateOptionsMenu puts back into the expanded search view. onNewIntent swaps in the newest
 * intent so later reads see it.
 */
package br.com.ixvetor.nr18.activity;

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
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.ItemChecklistAdapter;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Pesquisa os itens de checklist (normas) locais pelo código ou pela descrição. O item escolhido,
 * ou os itens marcados com a action "action_pesquisa_multipla", voltam em "idsPesquisa".
 */
public class SearchableItemChecklistActivity extends BaseActivityListagem {

    private ItemChecklistAdapter adapterPesquisa;
    private TextView tvListaVazia;

    @Override
    protected void listar(String query) {
        try {
            Dao<Checklist, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            QueryBuilder<Checklist, UUID> builder = dao.queryBuilder();
            // Builds excluidoEm IS NULL AND (idNr LIKE a OR descricaoNormalizada LIKE b). or()
            // merges the two likes into one clause, and and(2) then joins that clause with the
            // null check, which leaves deleted items out.
            Where<Checklist, UUID> where = builder.where();
            where.isNull(Checklist.COLUNA_EXCLUIDO_EM);
            where.like(Checklist.COLUNA_ID_NR, FuncoesString.argStartsWith(query))
                    .or().like(Checklist.COLUNA_DESCRICAO_NORMALIZADA, FuncoesString.argNormalizedContains(query));
            where.and(2);
            // Ordered by the idNrOrdem column ascending and capped at 100 rows, so a broad query
            // shows only the first 100 in that order.
            builder.orderBy(Checklist.COLUNA_ID_NR_ORDEM, true);
            List<Checklist> itens = builder.limit(100L).query();

            // Saved in the intent so onCreateOptionsMenu can restore the text when the menu is
            // rebuilt.
            getIntent().putExtra("query", query);

            adapterPesquisa.setItens(itens);
            adapterPesquisa.notifyDataSetChanged();

            if (itens.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            // On a database error the adapter keeps its previous items and the empty text keeps
            // its state.
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        RecyclerView rvPesquisa = findViewById(R.id.rvPesquisa);
        adapterPesquisa = new ItemChecklistAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        setTitle(R.string.item_do_checklist);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = findViewById(R.id.tvListaVazia);

        // Runs only after the adapter and tvListaVazia are assigned, because listar uses both.
        listar("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_buscar);
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();
        // setQuery with submit false fills the box without firing a new search.
        if (getIntent().hasExtra("query")) {
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }
        return retorno;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the query extra that listar writes and
        // onCreateOptionsMenu reads belongs to the newest intent.
        setIntent(intent);
    }
}
