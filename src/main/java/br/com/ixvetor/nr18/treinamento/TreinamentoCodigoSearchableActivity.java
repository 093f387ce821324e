/*
 * Lets the user pick a training code from a searchable list and returns its number to the calling
 * activity. listar loads the active codes through TreinamentoCodigoService and lets
 * TreinamentoService adjust the list according to whether the intent action is action_dds. It then
 * narrows the list by the query and pushes the result into the adapter, toggling the empty-list
 * message. The query is kept in the intent so the search field can be refilled when the options
 * menu is built.
 */
package br.com.ixvetor.nr18.treinamento;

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
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.utils.FuncoesString;

import java.util.ArrayList;
import java.util.List;

public class TreinamentoCodigoSearchableActivity extends BaseActivityListagem implements TreinamentoCodigoAdapter.OnItemClickListener {

	private SearchView searchView;
	private TreinamentoCodigoAdapter adapterPesquisa;
	private TextView tvListaVazia;

	@Override
	protected void listar(String query) {
		TreinamentoCodigoService treinamentoCodigoService = new TreinamentoCodigoService(this);
		List<TreinamentoCodigo> treinamentoCodigos = treinamentoCodigoService.getTreinamentoCodigos();
		new TreinamentoService(this).removeDdsCodeIfNeeded(treinamentoCodigos, "action_dds".equals(getIntent().getAction()));
		// A null or empty query leaves the full list. Otherwise a code matches when its
		// lower-cased description, after removerAcentuacao, contains the query treated the same
		// way, or when the query equals the code number as text. For example, "12" matches code
		// 12, but "1" does not match it through that path.
		if(query == null || query.isEmpty()) {
		} else {
			List<TreinamentoCodigo> treinamentoCodigosPesquisa = new ArrayList<TreinamentoCodigo>();
			for (TreinamentoCodigo treinamentoCodigo : treinamentoCodigos) {
				if (FuncoesString.removerAcentuacao(treinamentoCodigo.getDescricao().toLowerCase()).contains(FuncoesString.removerAcentuacao(query.toLowerCase()))
						|| String.valueOf(treinamentoCodigo.getCodigo()).equals(query)) {
					treinamentoCodigosPesquisa.add(treinamentoCodigo);
				}
			}
			treinamentoCodigos = treinamentoCodigosPesquisa;
		}
		// Saved so onCreateOptionsMenu can put the last query back into the SearchView.
		getIntent().putExtra("query", query);

		adapterPesquisa.setItens(treinamentoCodigos);
		adapterPesquisa.notifyDataSetChanged();

		if(treinamentoCodigos.isEmpty()){
			tvListaVazia.setVisibility(View.VISIBLE);
		} else {
			tvListaVazia.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		contentView = R.layout.searchable_activity;
		super.onCreate(savedInstanceState);

		RecyclerView rvPesquisa = findViewById(R.id.rvPesquisa);

		adapterPesquisa = new TreinamentoCodigoAdapter(this, this);
		rvPesquisa.setAdapter(adapterPesquisa);
		rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
		rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

		setTitle("Códigos de Treinamento");
		if(getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(R.string.pesquisa);
		}

		tvListaVazia = findViewById(R.id.tvListaVazia);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retorno = super.onCreateOptionsMenu(menu);

		MenuItem menuItem = menu.findItem(R.id.menu_buscar);
		// Expands the search field at once; setQuery below passes false so restoring the text does
		// not submit it.
		menuItem.expandActionView();

		searchView = (SearchView) menuItem.getActionView();
		if(getIntent().hasExtra("query")) {
			searchView.setQuery(getIntent().getStringExtra("query"), false);
		}

		return retorno;
	}

	@Override
	public void onItemClick(TreinamentoCodigo treinamentoCodigo) {
		Intent data = new Intent();
		// The caller receives the chosen code as the idPesquisa extra together with RESULT_OK.
		data.putExtra("idPesquisa", treinamentoCodigo.getCodigo());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}
}
