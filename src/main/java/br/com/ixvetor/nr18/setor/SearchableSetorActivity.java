package br.com.ixvetor.nr18.setor;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Picker of the active sectors (environments) of the selected project, filtered by name or code.
 * Ids in "parametro_ids_registros_selecionados" are left out. A single pick returns "idPesquisa";
 * with the intent action "action_pesquisa_multipla" rows are ticked and the selection action
 * returns them all in "idsPesquisa".
 */
public class SearchableSetorActivity extends BaseActivityListagem {

    private SetorPesquisaAdapter adapterPesquisa;
    private TextView tvListaVazia;
    private List<UUID> idsNaoListar = new ArrayList<>();
    /**
     * Null when a single sector is picked.
     */
    private Set<UUID> selecionados;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        String[] ids = getIntent().getStringArrayExtra("parametro_ids_registros_selecionados");
        if (ids != null) {
            for (String id : ids) {
                if (Funcoes.getValorUUID(id) != null) {
                    idsNaoListar.add(Funcoes.getValorUUID(id));
                }
            }
        }
        if ("action_pesquisa_multipla".equals(getIntent().getAction())) {
            selecionados = new LinkedHashSet<>();
        }

        RecyclerView rvPesquisa = findViewById(R.id.rvPesquisa);
        adapterPesquisa = new SetorPesquisaAdapter();
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        setTitle(R.string.setores);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        tvListaVazia = findViewById(R.id.tvListaVazia);
    }

    /**
     * A sector matches when its name or code contains the filter, ignoring case and accents.
     */
    @Override
    protected void listar(String filtro) {
        String filtroNormalizado = FuncoesString.removerAcentuacao(filtro != null ? filtro.toLowerCase() : "");
        List<Setor> setores = new ArrayList<>();
        for (Setor setor : new SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado())) {
            if (idsNaoListar.contains(setor.getId())) {
                continue;
            }
            String nome = FuncoesString.removerAcentuacao(setor.getNome() != null ? setor.getNome().toLowerCase() : "");
            String codigo = FuncoesString.removerAcentuacao(setor.getCodigo() != null ? setor.getCodigo().toLowerCase() : "");
            if (nome.contains(filtroNormalizado) || codigo.contains(filtroNormalizado)) {
                setores.add(setor);
            }
        }
        adapterPesquisa.setores = setores;
        adapterPesquisa.notifyDataSetChanged();
        tvListaVazia.setVisibility(setores.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);
        // The search field opens expanded, which lists the sectors with an empty filter.
        MenuItem menuItem = menu.findItem(R.id.menu_buscar);
        menuItem.expandActionView();
        SearchView searchView = (SearchView) menuItem.getActionView();
        if (getIntent().hasExtra(SearchManager.QUERY)) {
            searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        }
        if (selecionados != null) {
            getMenuInflater().inflate(R.menu.menu_selection, menu);
        }
        return retorno;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_selection) {
            if (selecionados.isEmpty()) {
                Funcoes.mostrarMensagem(this, "Selecione pelo menos um ambiente");
                return true;
            }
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
        setIntent(intent);
    }

    /**
     * Rows of the picker. A tap returns the sector, or ticks it in multi-selection.
     */
    private class SetorPesquisaAdapter extends RecyclerView.Adapter<SetorPesquisaAdapter.ViewHolder> implements View.OnClickListener {

        private List<Setor> setores = new ArrayList<>();

        @Override
        public int getItemCount() {
            return setores.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SearchableSetorActivity.this).inflate(R.layout.item_descricao_detalhe_selecao, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Setor setor = setores.get(position);
            holder.llItem.setTag(position);
            holder.tvDescricao.setText(setor.getNomeCodigo());
            boolean temDescricao = setor.getDescricao() != null && !setor.getDescricao().isEmpty();
            holder.tvDetalhe.setVisibility(temDescricao ? View.VISIBLE : View.GONE);
            holder.tvDetalhe.setText(setor.getDescricao());
            holder.ckSelecionar.setVisibility(selecionados != null ? View.VISIBLE : View.GONE);
            holder.ckSelecionar.setChecked(selecionados != null && selecionados.contains(setor.getId()));
        }

        @Override
        public void onClick(View v) {
            int posicao = (int) v.getTag();
            Setor setor = setores.get(posicao);
            if (selecionados != null) {
                if (!selecionados.remove(setor.getId())) {
                    selecionados.add(setor.getId());
                }
                notifyItemChanged(posicao);
                return;
            }
            InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            Intent data = new Intent();
            data.putExtra("idPesquisa", Funcoes.getStringUUID(setor.getId()));
            setResult(Activity.RESULT_OK, data);
            finish();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout llItem;
            CheckBox ckSelecionar;
            TextView tvDescricao;
            TextView tvDetalhe;

            ViewHolder(View itemView) {
                super(itemView);
                llItem = (LinearLayout) itemView;
                llItem.setOnClickListener(SetorPesquisaAdapter.this);
                ckSelecionar = itemView.findViewById(R.id.ckSelecionar);
                tvDescricao = itemView.findViewById(R.id.tvDescricao);
                tvDetalhe = itemView.findViewById(R.id.tvDetalhe);
            }
        }
    }
}
