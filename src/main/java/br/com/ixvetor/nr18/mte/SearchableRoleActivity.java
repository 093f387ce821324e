/*
 * Lets the user search the active occupations of the selected project by description and pick one.
 * onCreate reads the ids to exclude from the launching intent, connects RoleAdapter to the
 * RecyclerView and stores the selected project id. listar, an override of the base listing
 * activity, takes the search text, queries the database and hands the results to the adapter. It
 * also stores the text in the intent under query, so onCreateOptionsMenu can put it back into the
 * expanded search view. Picking a row is handled by the adapter, which finishes this activity with
 * the result.
 */
package br.com.ixvetor.nr18.mte;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Searchable activity que permite a pesquisa das funções (ocupações) ativas do projeto selecionado.
 * Os ids recebidos em "parametro_ids_registros_selecionados" não são listados.
 */
public class SearchableRoleActivity extends BaseActivityListagem {

    //region Variáveis
    private RoleAdapter searchAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView rvSearch;
    /**
     * Ids supplied by the caller. After onCreate the list is never null, and it is empty when the
     * extra is absent.
     */
    private List<UUID> idsUnlisting;
    /**
     * The project whose occupations are listed. It is taken from the global selection at the end
     * of onCreate.
     */
    private UUID idEstablishment;

    private TextView tvEmptyList;
    //endregion

    //region Métodos padrão

    @Override
    protected void listar(String pesquisa) {
        try {
            QueryBuilder<OcupacaoProjeto, ?> query = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), OcupacaoProjeto.class).queryBuilder();

            QueryBuilder<Obra, UUID> queryBuilderProject = DaoManager.<com.j256.ormlite.dao.Dao<Obra, UUID>, Obra>createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class).queryBuilder();
            queryBuilderProject.where().idEq(idEstablishment);

            // Keeps rows that are active, not in the exclusion list, and whose description matches
            // the search text. The LIKE argument comes from FuncoesString.argContains.
            Where<OcupacaoProjeto, ?> where = query.where();
            where.eq(OcupacaoProjeto.COLUNA_ATIVO, true).and().notIn(OcupacaoProjeto.COLUNA_ID, idsUnlisting).and()
                    .like(OcupacaoProjeto.COLUNA_DESCRICAO, FuncoesString.argContains(pesquisa));

            // The join with the Obra query keeps only occupations linked to idEstablishment.
            query.join(queryBuilderProject);

            // Sorted ascending by description.
            query.orderBy(OcupacaoProjeto.COLUNA_DESCRICAO, true);

            List<OcupacaoProjeto> results = query.query();

            // Kept in the intent so a recreated options menu can restore the same text in the
            // search view.
            getIntent().putExtra("query", pesquisa);

            //Pesquisar funções com filtro
            searchAdapter.setFuncoes(results);
            // The adapter's list is replaced before this call, so the RecyclerView redraws from
            // the new results. The empty-list message below follows their size.
            searchAdapter.notifyDataSetChanged();
            if (results.isEmpty())
                tvEmptyList.setVisibility(View.VISIBLE);
            else
                tvEmptyList.setVisibility(View.GONE);

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate. The views looked up below, rvPesquisa and tvListaVazia,
        // come from this layout.
        this.contentView = R.layout.searchable_fab_activity;
        super.onCreate(savedInstanceState);

        idsUnlisting = new ArrayList<>();
        // The extra holds UUID strings. Each one is converted and added to the exclusion list used
        // in listar.
        if (getIntent().hasExtra("parametro_ids_registros_selecionados")) {
            for (String id : getIntent().getStringArrayExtra("parametro_ids_registros_selecionados")) {
                idsUnlisting.add(Funcoes.getValorUUID(id));
            }
        }

        //region Inicializar componentes

        rvSearch = (RecyclerView) findViewById(R.id.rvPesquisa);
        searchAdapter = new RoleAdapter(this);
        rvSearch.setAdapter(searchAdapter);
        layoutManager = new LinearLayoutManager(this);
        rvSearch.setLayoutManager(layoutManager);
        rvSearch.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
        rvSearch.addOnScrollListener(recyclerViewOnScrollListener);
        //endregion

        //region Trocar título e subtítulo da tela
        /*
         * Trocar label da actions
         */
        setTitle(R.string.funcao);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }
        //endregion

        tvEmptyList = findViewById(R.id.tvListaVazia);

        // listar filters by this id through the Obra join.
        idEstablishment = Moblean.getIdProjetoSelecionado();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);


        // Mantém o searchView expandido na tela.
        MenuItem searchItem = menu.findItem(R.id.menu_buscar);
        // Keeps the search field open. The stored query text is put back without submitting it,
        // because the second argument to setQuery is false.
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();

        //Caso tenha uma string guardada em "query", ela é restaurada no searchView.
        if (getIntent().hasExtra("query")) {
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }
        // The filter menu is inflated after the base menu, so its items are added to the same
        // menu.
        getMenuInflater().inflate(R.menu.menu_norma_filtro, menu);
        return retorno;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the new intent, so the query extra that listar writes and
        // onCreateOptionsMenu reads lives on the latest one.
        setIntent(intent);
    }

    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

    };
    //endregion

}
