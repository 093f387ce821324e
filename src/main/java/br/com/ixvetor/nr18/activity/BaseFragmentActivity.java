/*
 * Adds a sort menu to the list base. The chosen order is kept as an ordering string and passed,
 * with the search text, to a two-argument listar. Its own search listener replaces the parent's on
 * the same view, so text here is not lowercased. The order resets to "idNrOrdem ASC" each time the
 * menu is rebuilt.
 */
package br.com.ixvetor.nr18.activity;

import android.app.SearchManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Permissao;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFragmentActivity extends BaseActivityListagem {

    private String ordenacao;
    /**
     * Set by montarSearchView. onOptionsItemSelected reads its query for every item, so it must be
     * set before any item is tapped.
     */
    SearchView searchView;
    /**
     * Separate from the parent's private timer of the same name; each class's onDestroy cancels
     * its own.
     */
    private Timer timerSearchDelay;

    /**
     * Needs a logged-in user, since getUsuarioLogado() is used without a null check; the sort item
     * is disabled without the permission.
     */
    private void configurarOrdenacao(Menu menu) {
        MenuItem itemOrdenacaoAutuados = menu.findItem(R.id.menu_ordenacao_mais_autuados);

        if (!Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.INSPECAO_CHECKLIST_NOTIFICAR_MAIS_AUTUADOS)) {
            itemOrdenacaoAutuados.setEnabled(false);
        }

        ordenacao = "idNrOrdem ASC";
    }

    @SuppressWarnings("deprecation")
    private void montarSearchView(Menu menu) {

        if(getSupportActionBar() == null) {
            return;
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_buscar);
        searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setQueryHint(getResources().getString(R.string.label_hint_pesquisa));
        if (!filtro.isEmpty()) {
            searchMenuItem.expandActionView();
            searchView.setQuery(filtro, false);
        }

        searchMenuItem.setActionView(searchView);

        MenuItem ordenacaoMenuItem = menu.findItem(R.id.menu_ordenacao);
        ordenacaoMenuItem.setIcon(R.drawable.ic_sort);

        // This replaces the listener BaseActivityListagem set on the same view, so only this
        // debounced call runs.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (timerSearchDelay != null) {
                    timerSearchDelay.cancel();
                }

                timerSearchDelay = new Timer();
                timerSearchDelay.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listar(newText, ordenacao);
                            }
                        });
                    }
                }, 600);

                return false;
            }
        });
    }

    /**
     * super adds the search and base menus after the sort menu. The two setup calls come
     * afterwards so they can find those items and replace the parent's listener.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checklist_ordenacao, menu);

        super.onCreateOptionsMenu(menu);

        configurarOrdenacao(menu);
        montarSearchView(menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Read before the switch so a new sort applies to the text already in the search box.
        String query = searchView.getQuery().toString();

        switch (item.getItemId()) {
            case R.id.menu_ordenacao_nr:
                ordenacao = "idNrOrdem ASC";
                break;
            case R.id.menu_ordenacao_az:
                ordenacao = "descricao ASC";
                break;
            case R.id.menu_ordenacao_za:
                ordenacao = "descricao DESC";
                break;
            // As ORDER BY terms, a comparison gives 0 when it matches. So valor 1 sorts as
            // (0,1,1), ahead of valor 2 as (1,0,1) and valor 3 as (1,1,0). Any other value, at
            // (1,1,1), comes last.
            case R.id.menu_ordenacao_melhor_pior:
                // valores 1, 2 e 3 primeiro, nesta ordem
                ordenacao = "valor <> 1, valor <> 2, valor <> 3";
                break;
            case R.id.menu_ordenacao_pior_melhor:
                // valores 3, 2 e 1 primeiro, nesta ordem
                ordenacao = "valor <> 3, valor <> 2, valor <> 1";
                break;
            case R.id.menu_ordenacao_mais_autuados:
                ordenacao = "maisAutuado DESC";
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        item.setChecked(true);

        listar(query, ordenacao);

        return true;
    }

    @Override
    protected void onDestroy() {
        if (timerSearchDelay != null) {
            timerSearchDelay.cancel();
            timerSearchDelay = null;
        }
        super.onDestroy();
    }

    protected abstract void listar(String filtro, String ordenacao);
}
