/*
 * Shows the normas for the setor whose id arrives in the "id_setor" extra, with a search done in
 * memory. An empty filter loads the list through NormaService.listarRemovendoVazios and stores it
 * in the adapter as the full set. A non-empty filter matches descricao, ignoring case, against
 * that stored set without a new query. onCreate builds the adapter and calls listar("") so the
 * full set exists before any search, and onResume calls the inherited relistar.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.NormasAdapter;
import br.com.ixvetor.nr18.bean.Norma;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.norma.NormaService;
import br.com.ixvetor.nr18.setor.SetorService;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ListagemNormasActivity extends BaseActivityListagem {

    private TextView txtListaVazia;
    private NormasAdapter normasAdapter;
    private Setor setor;

    @Override
    public void listar(String filtroPesquisa) {

        List<Norma> normas = null;

        // filtroPesquisa must be non-null here, since isEmpty is called on it directly.
        if (filtroPesquisa.isEmpty()) {
            normas = new NormaService().listarRemovendoVazios();
            normasAdapter.setAllNorms(normas);
            normasAdapter.setNormas(normas);
        } else {
            normas = new ArrayList<>();
            for (Norma norma : normasAdapter.getAllNorms()) {
                // Both sides are lowercased, so "ESC" and "esc" match the same descriptions. Every
                // stored norma needs a non-null descricao.
                if (norma.getDescricao().toLowerCase().contains(filtroPesquisa.toLowerCase())) {
                    normas.add(norma);
                }
            }
        }

        normasAdapter.setNormas(normas);
        normasAdapter.notifyDataSetChanged();

        if (normas.isEmpty())
            txtListaVazia.setVisibility(View.VISIBLE);
        else
            txtListaVazia.setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_listagem_normas;

        super.onCreate(savedInstanceState);

        // Assigns the inherited layout field from this screen's view.
        layout = findViewById(R.id.layout);

        String idSetor = getIntent().getStringExtra("id_setor");
        // A missing or empty id leaves setor null, and the null is passed on to the adapter. A
        // malformed id makes UUID.fromString throw IllegalArgumentException.
        if (Strings.isNullOrEmpty(idSetor)) {
            setor = null;
        } else {
            setor = new SetorService().localizar(UUID.fromString(idSetor));
        }

        // Without a setor the title is "Setor desconhecido". A setor with a null name gets an
        // empty title.
        setTitle(setor != null ? Strings.nullToEmpty(setor.getNome()) : "Setor desconhecido");
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(getString(R.string.normas));

        RecyclerView rvItens = (RecyclerView) findViewById(R.id.rvItens);

        normasAdapter = new NormasAdapter(this, setor);

        rvItens.setAdapter(normasAdapter);
        rvItens.setLayoutManager(new LinearLayoutManager(this));
        rvItens.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        txtListaVazia = (TextView) findViewById(R.id.txtListaVazia);

        // The first load with an empty filter fills the full set that later searches read.
        listar("");

    }

    @Override
    protected void onResume() {
        super.onResume();
        relistar();
    }

    @Override
    public Activity getActivity() {
        // Returns the activity itself for callers of getActivity.
        return this;
    }
}
