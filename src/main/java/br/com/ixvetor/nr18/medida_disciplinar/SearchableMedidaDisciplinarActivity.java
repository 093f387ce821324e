/*
 * Search screen for disciplinary measures. onCreate sets the layout, wires the RecyclerView to a
 * MedidaDisciplinarAdapter and starts DownloadMedidaDisciplinar. That task calls
 * MedidaDisciplinarService on a worker thread and passes the result to carregarListaMedidas on the
 * UI thread. The overridden listar(filtro) then filters that loaded list into the adapter and
 * toggles the empty-list label. A "query" extra in the intent pre-fills the search field when the
 * menu is built.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import android.content.Intent;
import android.os.AsyncTask;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableMedidaDisciplinarActivity extends BaseActivityListagem {

    private String filtroPesquisa = "";
    private RecyclerView rvPesquisa;
    private LinearLayoutManager layoutManager;
    private MedidaDisciplinarAdapter adapterPesquisa;
    private SearchView searchView;
    /**
     * Full unfiltered result of the download; the adapter only ever shows this list or a filtered
     * subset of it.
     */
    private List<MedidaDisciplinar> itens = new ArrayList<>();
    private TextView tvListaVazia;

    /**
     * Shows every downloaded item regardless of the current filter text, and replaces the list
     * that later calls to listar filter.
     */
    public void carregarListaMedidas(List<MedidaDisciplinar> itens) {
        this.itens = itens;
        adapterPesquisa.setItens(itens);
        adapterPesquisa.notifyDataSetChanged();
    }

    @Override
    protected void listar(String filtro) {

        List<MedidaDisciplinar> result = new ArrayList<MedidaDisciplinar>();

        // An item matches only if both normalized fields are non-null and either one contains the
        // filter, ignoring case. For example, filter "SUSP" matches an item whose normalized name
        // is "Suspensao". An empty filter matches every item whose two fields are non-null.
        for (MedidaDisciplinar item : itens) {
            if ((item.getNomeNormalizado() != null && item.getDescricaoNormalizada() != null)
                    && (item.getNomeNormalizado().toLowerCase().contains(filtro.toLowerCase()) || item.getDescricaoNormalizada().toLowerCase().contains(filtro.toLowerCase(Locale.ROOT)))) {
                result.add(item);
            }
        }

        adapterPesquisa.setItens(result);
        adapterPesquisa.notifyDataSetChanged();

        // The empty-state label is shown only when the filter leaves nothing to display.
        if (result.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already in place when the base class's onCreate
        // runs.
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);
        rvPesquisa = (RecyclerView) findViewById(R.id.rvPesquisa);
        adapterPesquisa = new MedidaDisciplinarAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        layoutManager = new LinearLayoutManager(this);
        rvPesquisa.setLayoutManager(layoutManager);
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        setTitle("Medidas Disciplinares");
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        // The download runs asynchronously, so the list starts empty and is filled later through
        // onPostExecute.
        DownloadMedidaDisciplinar task = new DownloadMedidaDisciplinar(this);
        task.execute();
        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);
        tvListaVazia.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_buscar);

        // Expands the search field as soon as the menu appears, so the user can type without
        // tapping the search icon.
        menuItem.expandActionView();

        searchView = (SearchView) menuItem.getActionView();
        if (getIntent().hasExtra("query")) {
            // Passing false fills the field without submitting the query.
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets later getIntent calls, such as the one in onCreateOptionsMenu,
        // see the extras of the newest intent.
        setIntent(intent);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute runs on the UI thread.
     * MedidaDisciplinarService.listar returns a list on every path, so carregarListaMedidas always
     * receives a list.
     */
    static class DownloadMedidaDisciplinar extends AsyncTask<Void, String, List<MedidaDisciplinar>> {
        private final SearchableMedidaDisciplinarActivity activity;

        public DownloadMedidaDisciplinar(SearchableMedidaDisciplinarActivity activity) {
            this.activity = activity;
        }

        @Override
        protected List<MedidaDisciplinar> doInBackground(Void... voids) {
            return new MedidaDisciplinarService(activity).listar();
        }

        @Override
        protected void onPostExecute(List<MedidaDisciplinar> medidaDisciplinars) {
            super.onPostExecute(medidaDisciplinars);
            activity.carregarListaMedidas(medidaDisciplinars);
        }
    }
}
