/*
 * Searches the active risk-factor rows in the local ORMLite database and shows them in a
 * RecyclerView, 20 rows at a time. The base listing class calls listar(String) for a new search
 * text. That call resets paging and loads offset 0. The scroll listener loads the next 20 rows
 * once the last loaded row is on screen and appends them. Menu choices change the group filter or
 * the other-risks flag, then restart the search with the last text. isLoading, isLastPage and
 * pagina are the paging state shared by these paths.
 */
package br.com.ixvetor.nr18.fator_risco;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import java.util.ArrayList;
import java.util.List;

public class SearchableFatorRiscoActivity extends BaseActivityListagem {

    private RecyclerView rvPesquisa;
    private FatorRiscoAdapter adapterPesquisa;

    private LinearLayoutManager layoutManager;
    private String filtroPesquisa;
    /**
     * Offset of the last page that loaded, stepped by TAMANHO_PAGINA; after two scroll loads it is
     * 40.
     */
    private Long pagina = 0L;
    /**
     * True while listar runs, so the scroll listener does not start a second load at the same
     * time.
     */
    private boolean isLoading;
    /**
     * Set when an appended page returns fewer than TAMANHO_PAGINA rows; only listar(String) clears
     * it.
     */
    private boolean isLastPage;
    private static final Long TAMANHO_PAGINA = 20L;
    private TextView tvListaVazia;
    /**
     * Ids passed in by the caller that are left out of every query; stays null when the intent
     * carries no array.
     */
    private List<Long> idsNaoListar;

    /* Filtros */
    private String filtroGrupo = "";
    /**
     * While false, codes ending in .T23 or .T24 are left out of the results.
     */
    private boolean mostrarOutrosRiscos = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the layout is already chosen when the base class
        // runs.
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);
        rvPesquisa = findViewById(R.id.rvPesquisa);
        adapterPesquisa = new FatorRiscoAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        layoutManager = new LinearLayoutManager(this);
        rvPesquisa.setLayoutManager(layoutManager);

        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
        rvPesquisa.addOnScrollListener(recyclerViewOnScrollListener);
        setTitle("Agentes Nocivos");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }
        // Boxed into a List<Long> so listar can pass it to the notIn clause.
        long[] idsSelecionados = getIntent().getLongArrayExtra("parametro_ids_registros_selecionados");
        if (idsSelecionados != null) {
            idsNaoListar = new ArrayList<>();
            for (long id : idsSelecionados) {
                idsNaoListar.add(id);
            }
        }
        tvListaVazia = findViewById(R.id.tvListaVazia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean resultado = super.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_buscar);
        // Opens the search field expanded; a query from the intent is placed in it without
        // submitting it, since the second argument is false.
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (getIntent().hasExtra(SearchManager.QUERY)) {
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }
        // Inflated after the base menu, so the filter items are added to the same menu.
        getMenuInflater().inflate(R.menu.menu_fator_risco_filtro, menu);
        return resultado;
    }


    @Override
    protected void listar(String pesquisa) {
        // A new search may page again; iniciando = true makes listar replace the adapter's rows
        // instead of appending.
        isLastPage = false;
        listar(pesquisa, 0L, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces what getIntent returns; nothing here starts a listing.
        setIntent(intent);
    }

    // Carrega a próxima página ao chegar ao fim da lista
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int childCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            boolean podeCarregarMais = !isLoading && !isLastPage;
            boolean primeiroItemVisivel = firstVisibleItemPosition >= 0;
            // Keeps a first result shorter than one page from ever asking for more rows.
            boolean listaTemMuitosItens = totalItemCount >= TAMANHO_PAGINA;
            // Example: 20 rows loaded, first visible position 12, 8 children: 8 + 12 >= 20, so the
            // next call asks for offset pagina + 20.
            boolean atingiuFinalDaLista = childCount + firstVisibleItemPosition >= totalItemCount;
            if (podeCarregarMais && primeiroItemVisivel && listaTemMuitosItens && atingiuFinalDaLista) {
                listar(filtroPesquisa, pagina + TAMANHO_PAGINA, false);
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filtro_todos:
                filtroGrupo = "";
                item.setChecked(true);
                break;
            case R.id.menu_filtro_biologico:
                filtroGrupo = "BIOLÓGICO";
                item.setChecked(true);
                break;
            case R.id.menu_filtro_fisico:
                filtroGrupo = "FÍSICO";
                item.setChecked(true);
                break;
            case R.id.menu_filtro_quimico:
                filtroGrupo = "QUÍMICO";
                item.setChecked(true);
                break;
            // This item toggles its own check state and the flag, and the group items above set a
            // single group.
            case R.id.mostrarOutrosRiscos:
                if (item.isChecked()) {
                    item.setChecked(false);
                    mostrarOutrosRiscos = false;
                } else {
                    item.setChecked(true);
                    mostrarOutrosRiscos = true;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reruns the last search text through listar(String), which resets paging and reloads from
        // offset 0.
        listar(filtroPesquisa);
        return true;
    }

    /**
     * Builds the WHERE clause step by step, runs one page at the given offset, then replaces or
     * appends the adapter rows depending on iniciando.
     */
    private void listar(String filtro, Long pagina, boolean iniciando) {
        isLoading = true;
        this.filtroPesquisa = filtro;
        try {
            Dao<FatorRisco, Long> fatorRiscoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), FatorRisco.class);
            QueryBuilder<FatorRisco, Long> fatorRiscoQueryBuilder = fatorRiscoDao.queryBuilder();
            Where<FatorRisco, Long> where = fatorRiscoQueryBuilder.where();
            where.eq("ativo", Boolean.TRUE);

            // filtroGrupo may hold several names split by "|". Each becomes a LIKE on nomeGrupo;
            // the first joins the active condition with and, the rest with or.
            if (!filtroGrupo.isEmpty()) {
                String[] grupos = filtroGrupo.split("\\|");
                where.and().like("nomeGrupo", FuncoesString.argContains(grupos[0]));
                for (int i = 1; i < grupos.length; i++) {
                    where.or().like("nomeGrupo", FuncoesString.argContains(grupos[i]));
                }
                if (grupos.length >= 2) {
                    where.and(1);
                }
            }

            // Skipped when the list is null or empty.
            if (idsNaoListar != null && !idsNaoListar.isEmpty()) {
                where.and().notIn("id", idsNaoListar);
            }
            where
                    .like("nome", FuncoesString.argContains(filtro)).or()
                    .like("nomeNormalizado", FuncoesString.argNormalizedContains(filtro)).or()
                    .like("codigo", FuncoesString.argStartsWith(filtro));
            where.and(2);
            // Drops codes ending in .T23 and .T24 unless the menu option is checked.
            if (!mostrarOutrosRiscos) {
                where.and().not().like("codigo", FuncoesString.argEndsWith(".T23")).and().not().like("codigo", FuncoesString.argEndsWith(".T24"));
            }
            // Sorts by the boolean "codigo != '09.01.001'", so the row with that code comes before
            // all others, then by code ascending.
            fatorRiscoQueryBuilder.orderByRaw(String.format("%s != '09.01.001'", "codigo"));
            fatorRiscoQueryBuilder.orderBy("codigo", true);
            List<FatorRisco> fatoresRisco = fatorRiscoQueryBuilder.offset(pagina).limit(TAMANHO_PAGINA).query();
            // Stored only after the query succeeds, so a failed scroll load asks for the same
            // offset again on the next scroll.
            this.pagina = pagina;

            // The empty-list message is updated only on a new search, never when a page is
            // appended.
            if (iniciando) {
                adapterPesquisa.setFatoresRisco(fatoresRisco);
                adapterPesquisa.notifyDataSetChanged();
                if (fatoresRisco.isEmpty()) {
                    tvListaVazia.setVisibility(View.VISIBLE);
                } else {
                    tvListaVazia.setVisibility(View.GONE);
                }
            } else {
                // Example: 20 rows shown and 7 returned gives an insert at position 20 with count
                // 7; since 7 < 20, isLastPage becomes true.
                int posicaoInicial = adapterPesquisa.getFatoresRisco().size();
                adapterPesquisa.getFatoresRisco().addAll(fatoresRisco);
                adapterPesquisa.notifyItemRangeInserted(posicaoInicial, fatoresRisco.size());
                if (fatoresRisco.size() < TAMANHO_PAGINA) {
                    isLastPage = true;
                }
            }
        } catch (SQLException e) {
            // On an SQL error the failure is logged and the rows already shown stay as they were.
            Crashlytics.logException(e);
        } finally {
            // Cleared in finally so an error does not block later scroll loads.
            isLoading = false;
        }
    }
}
