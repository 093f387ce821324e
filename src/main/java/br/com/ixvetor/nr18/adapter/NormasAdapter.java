/*
 * Lists the standards for one sector and opens the checklist group screen for the tapped standard.
 * Each row shows the description. When the sector's model already uses some of the standard's
 * items, the title turns bold and a used/existing count appears. The row view's id holds its
 * position, which the shared click listener uses to look up the standard in normas; allNorms is
 * only stored and handed back.
 */
package br.com.ixvetor.nr18.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.ChecklistGrupoActivity;
import br.com.ixvetor.nr18.activity.ListagemNormasActivity;
import br.com.ixvetor.nr18.bean.Norma;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.norma.NormaService;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class NormasAdapter extends RecyclerView.Adapter<NormasAdapter.NormaViewHolder> {

    private List<Norma> normas = new ArrayList<>();
    private List<Norma> allNorms = new ArrayList<>();
    private LayoutInflater inflater;
    private ListagemNormasActivity activity;
    private Setor setor;

    /**
     * Passes both ids as strings under id_norma and id_setor; the position comes from the id set
     * in onBindViewHolder.
     */
    private final View.OnClickListener selecionarNorma = view -> {
        Intent intent = new Intent(activity, ChecklistGrupoActivity.class);
        intent.putExtra("id_norma", Funcoes.getStringUUID(normas.get(view.getId()).getId()));
        intent.putExtra("id_setor", Funcoes.getStringUUID(setor.getId()));
        activity.startActivity(intent);
    };

    public NormasAdapter(ListagemNormasActivity listagemNormasActivity, Setor setor) {
        this.activity = listagemNormasActivity;
        this.inflater = LayoutInflater.from(listagemNormasActivity);
        this.setor = setor;
    }

    @Override
    public int getItemCount() {
        // setNormas may store null; it is swapped for an empty list so the count is 0.
        if (normas == null) normas = new ArrayList<>();
        return normas.size();
    }

    @Override
    public void onBindViewHolder(NormaViewHolder holder, int position) {
        // Skips binding when the position lies beyond the current list, e.g. after normas was
        // replaced by a shorter list without a notify.
        if (normas.size() <= position) return;
        Norma norma = normas.get(position);
        // Two service counts run on every bind: the standard's items used in this sector's model,
        // and all items of the standard.
        int countItensUsados = new NormaService().contarItensUsadosNoModelo(norma.getId(), setor.getId());
        int countItensExistentes = new NormaService().contarItens(norma.getId());

        holder.llNormas.setId(position);
        holder.llNormas.setOnClickListener(selecionarNorma);
        holder.tvNorma.setText(norma.getDescricao());
        // Any use makes the title bold; e.g. 3 used of 10 existing gives a bold title and the
        // count string formatted with 3 and 10.
        holder.tvNorma.setTypeface(null, countItensUsados > 0 ? Typeface.BOLD : Typeface.NORMAL);
        if (countItensUsados > 0) {
            holder.tvQuantidadeItens.setVisibility(View.VISIBLE);
            holder.tvQuantidadeItens.setText(activity.getResources().getString(R.string.quantidade_duas_variaveis, countItensUsados, countItensExistentes));
        } else {
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the count
            // shows.
            holder.tvQuantidadeItens.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public NormaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_norma, parent, false);
        return new NormaViewHolder(view);
    }

    class NormaViewHolder extends RecyclerView.ViewHolder {

        TextView tvNorma, tvQuantidadeItens;
        ImageView ivNaoSincronizado;
        ConstraintLayout llNormas;

        public NormaViewHolder(View view) {
            super(view);

            // The inflated root is itself the ConstraintLayout that receives the click.
            llNormas = (ConstraintLayout) view;
            tvNorma = (TextView) view.findViewById(R.id.tvNorma);
            tvQuantidadeItens = (TextView) view.findViewById(R.id.tvQuantidadeItens);
            ivNaoSincronizado = (ImageView) view.findViewById(R.id.ivNaoSincronizado);

        }
    }

    public List<Norma> getAllNorms() {
        return allNorms;
    }

    public List<Norma> getNormas() {
        return normas;
    }

    /**
     * Setters do not notify the adapter.
     */
    public void setAllNorms(List<Norma> allNorms) {
        this.allNorms = allNorms;
    }

    public void setNormas(List<Norma> normas) {
        this.normas = normas;
    }

}
