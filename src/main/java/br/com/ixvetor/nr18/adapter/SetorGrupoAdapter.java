/*
 * Shows the groups of a sector as rows, each with a title, an image, counts per inspection status
 * and a bar split into weighted segments. Rows come only from the display list. setorGrupos is
 * just stored and returned for the caller. A tap opens the checklist value listing for that group,
 * passing its sector, project and group ids and the activity's current filter.
 */
package br.com.ixvetor.nr18.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.ListagemChecklistValorActivity;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class SetorGrupoAdapter extends RecyclerView.Adapter<SetorGrupoAdapter.SetorGrupoViewHolder> {

    /**
     * The list that is bound and counted; setDisplay replaces it without notifying, so the caller
     * must refresh the adapter.
     */
    private List<Grupo> display = new ArrayList<>();
    private BaseActivityListagem base;
    private LayoutInflater inflater;

    /**
     * Not read when binding; it lets the caller keep a second group list alongside the displayed
     * one.
     */
    private List<Grupo> setorGrupos = new ArrayList<>();

    public SetorGrupoAdapter(BaseActivityListagem aBase) {
        this.base = aBase;
        this.inflater = LayoutInflater.from(base);
    }

    @Override
    public int getItemCount() {
        if (display == null) {
            display = new ArrayList<>();
        }
        return display.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SetorGrupoViewHolder holder, int position) {
        // The row id is its position, which the click listener reads back.
        holder.llGrupos.setId(position);
        holder.llGrupos.setOnClickListener(btnGrupoClickListener);

        Grupo grupo = display.get(position);

        String nomeTitulo = "";
        // The id prefix is added only when not empty: id "18" with name "Fachada" gives "18 -
        // Fachada", while an empty id gives just "Fachada".
        if (!display.get(position).getIdNr().equals("")) {
            nomeTitulo = nomeTitulo + display.get(position).getIdNr() + " - ";
        }
        nomeTitulo = nomeTitulo + display.get(position).getNome();

        holder.tvSetorGrupo.setText(nomeTitulo);

        holder.ivSetorGrupo.setImageResource(grupo.getImagemDrawable());

        // Counts are held as floats so the weight divisions below are not integer divisions.
        float countNada = grupo.getItensNI().intValue();
        float countNA = grupo.getItensNA().intValue();
        float countNOK = grupo.getItensNC().intValue();
        float countOK = grupo.getItensOK().intValue();
        float countIN = grupo.getItensIN().intValue();
        float total = countNada + countNA + countOK + countIN + countNOK;
        // Avoids dividing by zero; with every count at 0, all weights come out as 0.
        if (total == 0) total = 1;
        holder.tvNada.setText(base.getResources().getQuantityString(R.plurals.nao_inspecionados, (int) countNada, (int) countNada));
        // Only the not-inspected label hides at zero; the other labels always show.
        holder.tvNada.setVisibility(countNada > 0 ? View.VISIBLE : View.GONE);
        holder.tvNA.setText(base.getResources().getQuantityString(R.plurals.nao_aplicaveis, (int) countNA, (int) countNA));
        holder.tvOK.setText(base.getResources().getQuantityString(R.plurals.conformes, (int) countOK, (int) countOK));
        holder.tvIN.setText(base.getResources().getQuantityString(R.plurals.insuficientes, (int) countIN, (int) countIN));
        holder.tvNOK.setText(base.getResources().getQuantityString(R.plurals.nao_conformes, (int) countNOK, (int) countNOK));
        // Each segment's weight is its share of the total: counts of 2 NA, 6 OK and 2 NC give
        // weights of 0.2, 0.6 and 0.2, and the other segments get 0.
        holder.ivNada.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, countNada / total));
        holder.ivNA.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, countNA / total));
        holder.ivOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, countOK / total));
        holder.ivIN.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, countIN / total));
        holder.ivNOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, countNOK / total));
    }

    @NonNull
    @Override
    public SetorGrupoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_setor_grupo, parent, false);
        return new SetorGrupoViewHolder(view);
    }

    private View.OnClickListener btnGrupoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(base, ListagemChecklistValorActivity.class);
            int pos = view.getId();
            // The position comes from the view id set in onBindViewHolder.
            Grupo grupo = display.get(pos);

            intent.putExtra("id_setor", Funcoes.getStringUUID(grupo.getIdSetor()));
            intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(grupo.getIdObra()));
            intent.putExtra("id_setor_grupo", Funcoes.getStringUUID(grupo.getId()));
            // Forwards the activity's current filter so the next screen applies the same filter.
            intent.putExtra("filtro", base.getFiltro());

            base.startActivity(intent);
        }
    };

    class SetorGrupoViewHolder extends RecyclerView.ViewHolder{
        ConstraintLayout llGrupos;
        ImageView ivSetorGrupo;
        TextView tvSetorGrupo;
        TextView tvNada;
        TextView tvNA;
        TextView tvOK;
        TextView tvIN;
        TextView tvNOK;
        ImageView ivNada;
        ImageView ivNA;
        ImageView ivOK;
        ImageView ivIN;
        ImageView ivNOK;

        public SetorGrupoViewHolder(@NonNull View view) {
            super(view);
            llGrupos = ((ConstraintLayout) view);
            ivSetorGrupo = view.findViewById(R.id.ivSetorGrupo);
            tvSetorGrupo = view.findViewById(R.id.tvSetorGrupo);
            tvNada = view.findViewById(R.id.tvNada);
            tvNA = view.findViewById(R.id.tvNA);
            tvOK = view.findViewById(R.id.tvOK);
            tvIN = view.findViewById(R.id.tvIN);
            tvNOK = view.findViewById(R.id.tvNOK);
            ivNada = view.findViewById(R.id.ivNada);
            ivNA = view.findViewById(R.id.ivNA);
            ivOK = view.findViewById(R.id.ivOK);
            ivIN = view.findViewById(R.id.ivIN);
            ivNOK = view.findViewById(R.id.ivNOK);
        }
    }

    public List<Grupo> getSetorGrupos() {
        return setorGrupos;
    }

    public void setDisplay(List<Grupo> display) {
        this.display = display;
    }

    public void setSetorGrupos(List<Grupo> setorGrupos) {
        this.setorGrupos = setorGrupos;
    }
}
