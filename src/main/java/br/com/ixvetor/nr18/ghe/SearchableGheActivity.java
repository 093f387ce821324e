package br.com.ixvetor.nr18.ghe;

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
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Search screen for the GHEs of the selected establishment. Tapping a GHE returns its id as
 * "idPesquisa"; the edit icon and the FAB open RegisterGheActivity, whose result (216) relists.
 */
public class SearchableGheActivity extends BaseActivityListagem implements View.OnClickListener {

    private GheAdapter adapter;
    private TextView tvListaVazia;

    @Override
    protected void listar(String query) {
        try {
            QueryBuilder<Ghe, UUID> queryBuilder = DaoManager.<Dao<Ghe, UUID>, Ghe>createDao(BaseHelper.getInstance().getConnectionSource(), Ghe.class).queryBuilder();
            QueryBuilder<Obra, UUID> obraQueryBuilder = DaoManager.<Dao<Obra, UUID>, Obra>createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class).queryBuilder();
            obraQueryBuilder.where().idEq(Moblean.getIdProjetoSelecionado());
            queryBuilder.join(obraQueryBuilder);
            queryBuilder.where()
                    .isNull(Ghe.COLUMN_DELETED_AT)
                    .and()
                    .like(Ghe.COLUMN_NAME, FuncoesString.argContains(query));
            queryBuilder.orderBy(Ghe.COLUMN_NAME, true);

            List<Ghe> ghes = queryBuilder.limit(100L).query();

            // Kept in the intent so that onCreateOptionsMenu and a returning editor can restore
            // the search.
            getIntent().putExtra("query", query);
            adapter.setGhes(ghes);
            adapter.notifyDataSetChanged();

            tvListaVazia.setVisibility(ghes.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 216 is the editor's request code, used by the FAB and by GheAdapter.
        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_GHE && resultCode == RESULT_OK) {
            listar(getIntent().getStringExtra("query") != null ? getIntent().getStringExtra("query") : "");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabNovo) {
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.GHE_CADASTRAR)) {
                return;
            }
            startActivityForResult(new Intent(this, RegisterGheActivity.class), Preferencias.REQUEST_CODE_CADASTRO_GHE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_fab_activity;
        super.onCreate(savedInstanceState);

        RecyclerView rvPesquisa = findViewById(R.id.rvPesquisa);
        adapter = new GheAdapter(this);
        rvPesquisa.setAdapter(adapter);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        FloatingActionButton fabNovo = findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(this);

        tvListaVazia = findViewById(R.id.tvListaVazia);

        setTitle("GHE");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean resultado = super.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_buscar);
        // The search view opens expanded, and the saved query is restored without being submitted.
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();

        if (getIntent().hasExtra("query")) {
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }

        return resultado;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
