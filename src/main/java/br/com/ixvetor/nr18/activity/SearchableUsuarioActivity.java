/*
 * Lists the users that UsuarioService returns for the typed name, minus those already selected.
 * onCreate turns the string ids extra into UUIDs, sets up the list and runs listar with an empty
 * query. listar filters the service's result against those ids, refreshes the adapter and toggles
 * the empty text. It also stores the query in the intent so that onCreateOptionsMenu can restore
 * it.
 */
package br.com.ixvetor.nr18.activity;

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
import br.com.ixvetor.nr18.adapter.UsuarioAdapter;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pesquisa os usuários do projeto selecionado pelo nome. Os ids recebidos em
 * "parametro_ids_registros_selecionados" não são listados. O usuário escolhido, ou os marcados com
 * a action "action_pesquisa_multipla", voltam em "idsPesquisa".
 */
public class SearchableUsuarioActivity extends BaseActivityListagem {

    private UsuarioAdapter adapterPesquisa;
    private TextView tvListaVazia;
    /**
     * UUIDs to hide. After onCreate it is at worst empty, never null, so listar calls contains
     * without a check.
     */
    private List<UUID> idsNaoListar;

    @Override
    protected void listar(String query) {
        List<Usuario> usuarios = new ArrayList<>();
        // The service result is filtered here, in memory. contains compares UUIDs by value, so any
        // user whose id appears in the extra is skipped.
        for (Usuario usuario : new UsuarioService().listByEstablishment(query)) {
            if (!idsNaoListar.contains(usuario.getId())) {
                usuarios.add(usuario);
            }
        }

        getIntent().putExtra("query", query);

        adapterPesquisa.setUsuarios(usuarios);
        adapterPesquisa.notifyDataSetChanged();

        if (usuarios.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        idsNaoListar = new ArrayList<>();
        // Without the extra, idsNaoListar stays empty and nothing is hidden.
        String[] idsSelecionados = getIntent().getStringArrayExtra("parametro_ids_registros_selecionados");
        if (idsSelecionados != null) {
            for (String id : idsSelecionados) {
                idsNaoListar.add(Funcoes.getValorUUID(id));
            }
        }

        RecyclerView rvPesquisa = findViewById(R.id.rvPesquisa);
        adapterPesquisa = new UsuarioAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        setTitle("Usuários");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = findViewById(R.id.tvListaVazia);

        // Runs after idsNaoListar, the adapter and tvListaVazia are assigned, since listar reads
        // all three.
        listar("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_buscar);
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Restores the last query text without submitting it.
        if (getIntent().hasExtra("query")) {
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }
        return retorno;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, including listar's putExtra, use this newest intent.
        setIntent(intent);
    }
}
