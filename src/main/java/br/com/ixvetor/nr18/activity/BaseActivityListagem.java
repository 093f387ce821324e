/*
 * Base for list screens with a search box in the toolbar. Text changes are debounced and then
 * passed, lowercased, to the subclass's listar on the UI thread. filtro is put back into the
 * search box when the menu is rebuilt and is reused by relistar. This class never writes filtro,
 * so subclasses must.
 */
package br.com.ixvetor.nr18.activity;

import android.app.SearchManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import br.com.ixvetor.nr18.R;

import com.google.common.base.Strings;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivityListagem extends BaseActivity{

    protected String filtro = "";
    private Timer timerSearchDelay;

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pesquisa, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_buscar);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setQueryHint(getResources().getString(R.string.label_hint_pesquisa));
            // A non-empty filter expands the search view and shows the text again without
            // submitting it.
            if (!Strings.isNullOrEmpty(filtro)) {
                searchMenuItem.expandActionView();
                searchView.setQuery(filtro, false);
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Each keystroke cancels the pending Timer and schedules a new one, so listar
                    // runs only 600 ms after the last change. For example, typing "a" and then "b"
                    // 200 ms later lists only "ab", at about 800 ms.
                    if (timerSearchDelay != null){
                        timerSearchDelay.cancel();
                    }

                    timerSearchDelay = new Timer();
                    timerSearchDelay.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listar(newText.toLowerCase());
                                }
                            });
                        }
                    }, 600);

                    // Returning false in both callbacks leaves the SearchView's default handling
                    // in place.
                    return false;
                }
            });
        }

        super.onCreateOptionsMenu(menu);

        return true;
    }

    protected abstract void listar(String filtro);

    public String getFiltro() {
        return filtro;
    }

    protected void relistar() {
        listar(filtro);
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a pending search from calling listar after the activity is gone.
        if (timerSearchDelay != null) {
            timerSearchDelay.cancel();
            timerSearchDelay = null;
        }
        super.onDestroy();
    }
}
