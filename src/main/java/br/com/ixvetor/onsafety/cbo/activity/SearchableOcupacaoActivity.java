/*
 * Search screen for occupations. The base listing activity drives the search and calls listar with
 * the filter text; listar loads the matches from OcupacaoDao into the adapter and shows an
 * empty-list message when there are none. The menu's search item is expanded as soon as the menu
 * is built and is pre-filled with any query from the launching intent. Tapping a row returns that
 * occupation's id to the caller through the adapter.
 */
package br.com.ixvetor.onsafety.cbo.activity;

import android.app.SearchManager;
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
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.onsafety.cbo.adapter.OcupacaoAdapter;
import br.com.ixvetor.onsafety.cbo.bean.Ocupacao;
import br.com.ixvetor.onsafety.cbo.dao.OcupacaoDao;

import java.util.List;

public class SearchableOcupacaoActivity extends BaseActivityListagem {

	private RecyclerView recyclerView;
	private OcupacaoAdapter adapter;
	private TextView emptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		contentView = R.layout.searchable_activity;
		super.onCreate(savedInstanceState);
		recyclerView = (RecyclerView) findViewById(R.id.rvPesquisa);
		adapter = new OcupacaoAdapter(this);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
		setTitle("Funções");
		if (getSupportActionBar() != null){
			getSupportActionBar().setSubtitle(R.string.pesquisa);
		}
		emptyView = (TextView) findViewById(R.id.tvListaVazia);
	}

	@Override
	protected void listar(String filtro) {
		// Each search builds a new DAO and replaces the adapter's whole list, then refreshes every
		// row with notifyDataSetChanged.
		OcupacaoDao dao = new OcupacaoDao();
		List<Ocupacao> ocupacoes = dao.listarPorFiltro(filtro);
		adapter.setOcupacoes(ocupacoes);
		adapter.notifyDataSetChanged();
		if (ocupacoes.isEmpty()){
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean result = super.onCreateOptionsMenu(menu);
		
		MenuItem searchItem = menu.findItem(R.id.menu_buscar);
		searchItem.expandActionView();
		SearchView searchView = (SearchView) searchItem.getActionView();
		if (getIntent().hasExtra(SearchManager.QUERY)){
			// Passing false fills in the text without submitting it.
			searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
		}
		
		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the new intent so that later getIntent calls see it; it does not start a
		// search itself.
		setIntent(intent);
	}

}
