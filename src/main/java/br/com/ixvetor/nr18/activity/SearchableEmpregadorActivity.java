/*
 * Search screen for employers: a RecyclerView with EmpregadorAdapter shows the Cliente list that
 * EmpregadorService returns for a query, and a label appears when nothing matches. listar
 * overrides the listing base class and replaces the adapter's data on each query. When the menu is
 * built, the search action view is expanded and prefilled with any SearchManager.QUERY extra from
 * the current intent.
 */
package br.com.ixvetor.nr18.activity;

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
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.EmpregadorAdapter;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.empregador.EmpregadorService;
import br.com.ixvetor.utils.Crashlytics;

import java.util.List;

public class SearchableEmpregadorActivity extends BaseActivityListagem {

    private RecyclerView rvPesquisa;
    private EmpregadorAdapter adapterPesquisa;

    private TextView tvListaVazia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the views found below exist.
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        rvPesquisa = (RecyclerView) findViewById(R.id.rvPesquisa);
        adapterPesquisa = new EmpregadorAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        setTitle("Empregador");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_buscar);
        // Expanded so the search field is already open when the screen appears.
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (getIntent().hasExtra(SearchManager.QUERY)){
            // Passing false fills the text without submitting it.
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }
        return retorno;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls, such as the one in
        // onCreateOptionsMenu, see the new query extra.
        setIntent(intent);
    }

    @Override
    protected void listar(String query) {

        try {
            List<Cliente> listEmpregador = new EmpregadorService().listar(query);
            // An empty result shows the empty-list label, and any result hides it.
            if(listEmpregador.isEmpty()){
                tvListaVazia.setVisibility(View.VISIBLE);
            }else{
                tvListaVazia.setVisibility(View.GONE);
            }
            adapterPesquisa.setClientes(listEmpregador);
            // A full refresh is needed because the whole list was replaced.
            adapterPesquisa.notifyDataSetChanged();

        } catch (Exception e) {
            // On any failure the exception is logged, and the list and label keep their previous
            // state.
            Crashlytics.logException(e);
        }
    }
}
