/*
 * Lists the records of one role from the local database, filtered by name or registration number,
 * ordered by name, and loaded 25 rows at a time as the user scrolls. The overridden listar(String)
 * takes a new search text, resets the paging and replaces the list. The scroll listener calls the
 * private listar with the next offset so that rows are appended. The selection set is created here
 * and shared with TrabalhadorAdapter, which toggles ids in it; the menu's selection action turns
 * that set into the result array. onNewIntent swaps in the new intent so that later reads of its
 * extras see it.
 */
package br.com.ixvetor.nr18.trabalhador;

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
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Picker of workers, instructors or doctors: the intent action is the role ("trabalhador" when
 * absent). Only the selected project's records are listed unless "parametro_todos_clientes" is
 * true. Ids in "parametro_ids_registros_selecionados" are left out. A single pick returns
 * "idPesquisa"; with the boolean extra "action_pesquisa_multipla" rows are ticked and the selection
 * action returns them all in "idsPesquisa".
 */
public class TrabalhadorSearchableActivity extends BaseActivityListagem {

    /**
     * Also used as the offset step between pages.
     */
    private static final Long TAMANHO_PAGINA = 25L;

    private TrabalhadorAdapter adapterPesquisa;
    private LinearLayoutManager layoutManager;
    private TextView tvListaVazia;
    /**
     * Serves both as the argument matched against the papeis column and as the choice of title.
     */
    private String papel;
    /**
     * When false, the query is joined to the selected project.
     */
    private boolean todosClientes;
    /**
     * Null when a single worker is picked.
     */
    private Set<UUID> selecionados;
    /**
     * Ids left out through NOT IN; when the list is empty, no exclusion clause is added.
     */
    private List<UUID> idsNaoListar = new ArrayList<>();
    /**
     * A row offset, not a page index: 0, 25, 50...
     */
    private Long pagina = 0L;
    /**
     * The last filter used; the scroll listener reuses it so appended pages match the current
     * search.
     */
    private String filtroPesquisa = "";
    /**
     * True while listar runs. The scroll listener starts no load while it is set.
     */
    private boolean isLoading;
    /**
     * Set when an appended page comes back short; cleared by a new filter.
     */
    private boolean isLastPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        papel = getIntent().getAction() != null ? getIntent().getAction() : "trabalhador";
        todosClientes = getIntent().getBooleanExtra("parametro_todos_clientes", false);

        // Callers may leave empty slots in the array; those are skipped.
        String[] ids = getIntent().getStringArrayExtra("parametro_ids_registros_selecionados");
        if (ids != null) {
            for (String id : ids) {
                if (Funcoes.getValorUUID(id) != null) {
                    idsNaoListar.add(Funcoes.getValorUUID(id));
                }
            }
        }

        RecyclerView rvPesquisa = findViewById(R.id.rvPesquisa);
        adapterPesquisa = new TrabalhadorAdapter(this);
        // The adapter receives this same set instance, so both see the same ticks. LinkedHashSet
        // keeps the tick order, which becomes the order of the returned ids.
        if (getIntent().getBooleanExtra("action_pesquisa_multipla", false)) {
            selecionados = new LinkedHashSet<>();
            adapterPesquisa.setSelecionados(selecionados);
        }
        rvPesquisa.setAdapter(adapterPesquisa);
        layoutManager = new LinearLayoutManager(this);
        rvPesquisa.setLayoutManager(layoutManager);
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rvPesquisa.addOnScrollListener(recyclerViewOnScrollListener);

        // Any role other than these two gets the "Trabalhadores" title.
        if ("instrutor".equals(papel)) {
            setTitle("Instrutores");
        } else if ("medico".equals(papel)) {
            setTitle("Médicos");
        } else {
            setTitle("Trabalhadores");
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = findViewById(R.id.tvListaVazia);
    }

    @Override
    protected void listar(String filtro) {
        // A new filter pages again from offset 0.
        isLastPage = false;
        listar(filtro, 0L, true);
    }

    /**
     * substituir=true replaces the list; false appends the next page, and a page shorter than
     * TAMANHO_PAGINA ends the paging.
     */
    private void listar(String filtro, Long pagina, boolean substituir) {
        // The filter is stored before querying, so a next page requested from scrolling uses the
        // same search.
        isLoading = true;
        this.filtroPesquisa = filtro;
        try {
            Dao<Trabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            QueryBuilder<Trabalhador, UUID> queryBuilder = dao.queryBuilder();
            Where<Trabalhador, UUID> where = queryBuilder.where();

            where.isNull(Trabalhador.COLUNA_EXCLUIDO_EM).and().like(Trabalhador.COLUNA_PAPEIS, FuncoesString.argContains(papel));
            if (!idsNaoListar.isEmpty()) {
                where.and().notIn(Trabalhador.COLUNA_ID, idsNaoListar);
            }
            // The two LIKEs form one OR clause: name is matched with argContains and registration
            // with argStartsWith. and(2) then ANDs that clause with the base clause before it,
            // giving (base) AND (name OR registration).
            if (filtro != null && !filtro.isEmpty()) {
                where.like(Trabalhador.COLUNA_NOME, FuncoesString.argContains(filtro))
                        .or().like(Trabalhador.COLUNA_MATRICULA, FuncoesString.argStartsWith(filtro));
                where.and(2);
            }

            // ORMLite's join adds an inner join on the foreign field linking the two classes, so
            // only workers linked to the selected project remain.
            if (!todosClientes) {
                Dao<Obra, UUID> projetoDao = DaoManager.createDao(dao.getConnectionSource(), Obra.class);
                QueryBuilder<Obra, UUID> projetoQb = projetoDao.queryBuilder();
                projetoQb.where().idEq(Moblean.getIdProjetoSelecionado());
                queryBuilder.join(projetoQb);
            }

            queryBuilder.orderBy(Trabalhador.COLUNA_NOME, true);
            // The offset counts rows: the third page is offset 50 with limit 25.
            List<Trabalhador> resultados = queryBuilder.offset(pagina).limit(TAMANHO_PAGINA).query();
            // Stored only after the query succeeds, so a failed query leaves the offset unchanged
            // and the next scroll asks for the same page again.
            this.pagina = pagina;

            // A replacing load does not check for a short page. A first page under 25 rows still
            // stops further loads, because the scroll listener requires at least 25 items.
            if (substituir) {
                adapterPesquisa.setItens(resultados);
                adapterPesquisa.notifyDataSetChanged();
                tvListaVazia.setVisibility(resultados.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                // The count taken before addAll is where the insertion starts; calling
                // getItemCount also guarantees getItens is not null.
                int tamanhoAtual = adapterPesquisa.getItemCount();
                adapterPesquisa.getItens().addAll(resultados);
                adapterPesquisa.notifyItemRangeInserted(tamanhoAtual, resultados.size());
                // For example, 10 rows returned on an append means there are no more pages.
                if (resultados.size() < TAMANHO_PAGINA) {
                    isLastPage = true;
                }
            }
        } catch (SQLException e) {
            // On failure the list stays as it was, and the finally block clears isLoading so
            // scrolling can try again.
            Crashlytics.logException(e);
        } finally {
            isLoading = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);
        // The search field opens expanded, which lists the records with an empty filter.
        MenuItem menuItem = menu.findItem(R.id.menu_buscar);
        menuItem.expandActionView();
        SearchView searchView = (SearchView) menuItem.getActionView();
        // A query carried by the intent pre-fills the search field without submitting it.
        if (getIntent().hasExtra(SearchManager.QUERY)) {
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }
        // The selection action exists only in multi mode, so onOptionsItemSelected can use
        // selecionados without a null check.
        if (selecionados != null) {
            getMenuInflater().inflate(R.menu.menu_selection, menu);
        }
        return retorno;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_selection) {
            // An empty selection shows a message and keeps the screen open.
            if (selecionados.isEmpty()) {
                Funcoes.mostrarMensagem(this, "Selecione pelo menos um trabalhador");
                return true;
            }
            // The ids are written in tick order, as strings.
            String[] ids = new String[selecionados.size()];
            int i = 0;
            for (UUID id : selecionados) {
                ids[i++] = Funcoes.getStringUUID(id);
            }
            Intent data = new Intent();
            data.putExtra("idsPesquisa", ids);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, such as the query read in onCreateOptionsMenu, see this intent
        // instead of the one that started the activity.
        setIntent(intent);
    }

    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Example: 25 rows, first visible at 15 and 10 visible gives 25 >= 25, so offset 25 is
            // loaded. A position of -1 means nothing is laid out yet and is excluded.
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // Loads the next page once the last row is visible.
            if (!isLoading && !isLastPage
                    && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0
                    && totalItemCount >= TAMANHO_PAGINA) {
                // The next offset is the current one plus one page of rows.
                listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
            }
        }
    };
}
