/*
 * Binds a list of checklist sectors (Setor) into rows that show the sector name, a count per
 * answer category (not applicable, compliant, insufficient, non-compliant, not inspected), a
 * proportional colour bar and any mandatory-fill rules. Two lists are kept: setores is the full
 * set, reported by getTotalItemCount, and setoresDisplay holds the rows actually shown, read by
 * getItemCount, binding and both click handlers. The owning SetoresActivity sets both lists from
 * outside. A row tap opens SetorGrupoActivity for that sector in the current checklist history.
 * The edit icon first checks the sector-change permission and then hands the sector back to the
 * activity.
 */
package br.com.ixvetor.nr18.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.SetorGrupoActivity;
import br.com.ixvetor.nr18.activity.SetoresActivity;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class ChecklistSetorAdapter extends RecyclerView.Adapter<ChecklistSetorAdapter.SetorViewHolder> implements View.OnClickListener {

    private SetoresActivity activity;
    /**
     * Full sector list, used only for the total count; setSetores replaces it without copying.
     */
    private List<Setor> setores = new ArrayList<>();
    /**
     * Rows actually rendered; every position given by RecyclerView and every click index points
     * into this list, so it must be replaced together with a data-set-changed notification.
     */
    private List<Setor> setoresDisplay = new ArrayList<>();
    private LayoutInflater inflater;
    private View.OnClickListener btnSetorClickListener;

    public ChecklistSetorAdapter(SetoresActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // One listener is shared by all rows; it finds the sector from the view id that
        // onBindViewHolder overwrites with the row position.
        this.btnSetorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChecklistSetorAdapter.this.activity, SetorGrupoActivity.class);
                Setor setor = setoresDisplay.get(view.getId());
                intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(setor.getIdObra()));
                // The checklist history id comes from the activity at click time, not from the
                // sector, so the activity must already hold a history when a row is tapped.
                intent.putExtra("id_checklist_historico", Funcoes.getStringUUID(ChecklistSetorAdapter.this.activity.getHistorico().getId()));
                intent.putExtra("id_setor", Funcoes.getStringUUID(setor.getId()));
                ChecklistSetorAdapter.this.activity.startActivity(intent);
            }
        };

    }

    @Override
    public int getItemCount() {
        // A null list, as left by setSetoresDisplay(null), is replaced by an empty one so the
        // adapter reports zero rows instead of throwing.
        if (setoresDisplay == null) {
            setoresDisplay = new ArrayList<>();
        }
        return setoresDisplay.size();
    }

    /**
     * Size of the full list rather than the displayed one, so callers can compare it with
     * getItemCount to tell whether rows are hidden.
     */
    public int getTotalItemCount() {
        if (setores == null) {
            setores = new ArrayList<>();
        }
        return setores.size();
    }

    @Override
    public void onClick(View v) {
        // The adapter itself is the click listener for the edit icon, so only that view id is
        // handled here.
        if(v.getId() == R.id.imgEditar){
            // Verificar permissão
            if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.AMBIENTE_ALTERAR)){
                return;
            }
            // The tag holds the position set during binding, read back through its string form.
            int posicao = Integer.parseInt(v.getTag().toString());
            if(activity instanceof SetoresActivity){
                activity.alterarSetor(setoresDisplay.get(posicao));
            }
        }
    }

    @Override
    public void onBindViewHolder(SetorViewHolder holder, int position) {
        // The row's view id is replaced with its position, which the shared listener reads back,
        // so the position is the one from the last bind of that recycled view.
        holder.llSetores.setId(position);
        holder.llSetores.setOnClickListener(btnSetorClickListener);
        holder.tvSetor.setText(setoresDisplay.get(position).getNome());
        holder.imgEditar.setOnClickListener(this);
        holder.imgEditar.setTag(position);
        float itensNA = setoresDisplay.get(position).getItensNA();
        float itensNC = setoresDisplay.get(position).getItensNC();
        float itensOK = setoresDisplay.get(position).getItensOK();
        float itensIN = setoresDisplay.get(position).getItensIN();
        float itensNI = setoresDisplay.get(position).getItensNI();
        // The total is at least 1 so the weights below never divide by zero: with all counts 0
        // every weight is 0/1 = 0, while NA=2, OK=6, NC=2 gives a total of 10 and weights 0.2, 0.6
        // and 0.2.
        float totalItens = Math.max(1F, itensIN + itensNA + itensNC + itensOK + itensNI);

        // Counts are truncated to int both to choose the plural form and as the number shown in
        // the text.
        holder.tvNA.setText(activity.getResources().getQuantityString(R.plurals.nao_aplicaveis,(int)itensNA,(int)itensNA));
        holder.tvOK.setText(activity.getResources().getQuantityString(R.plurals.conformes,(int)itensOK,(int)itensOK));
        holder.tvIN.setText(activity.getResources().getQuantityString(R.plurals.insuficientes,(int)itensIN,(int)itensIN));
        holder.tvNOK.setText(activity.getResources().getQuantityString(R.plurals.nao_conformes, (int) itensNC, (int) itensNC));
        holder.tvNada.setText(activity.getResources().getQuantityString(R.plurals.nao_inspecionados, (int) itensNI, (int) itensNI));
        // The not-inspected label is hidden when there is nothing left to inspect; the other
        // labels always show.
        holder.tvNada.setVisibility(itensNI > 0F? View.VISIBLE : View.GONE);
        
        // Each segment's layout weight is its share of the total, so the bar segments split the
        // row width in proportion to the counts.
        holder.ivNA.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, itensNA / totalItens));
        holder.ivOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, itensOK / totalItens));
        holder.ivIN.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, itensIN / totalItens));
        holder.ivNOK.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, itensNC / totalItens));
        holder.ivNada.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, itensNI / totalItens));

        // Each rule flag counts only when non-null and true, and set rules are joined with a
        // newline, none leading or trailing.
        String obrigatoriedades = "";
        if (setoresDisplay.get(position).getImagemObrigatoriaConformidade() != null && setoresDisplay.get(position).getImagemObrigatoriaConformidade()) {
            obrigatoriedades = obrigatoriedades + "Imagem obrigatória em conformidade";
        }
        if (setoresDisplay.get(position).getObservacaoObrigatoriaNaoAplicavel() != null && setoresDisplay.get(position).getObservacaoObrigatoriaNaoAplicavel()) {
            obrigatoriedades = obrigatoriedades + (obrigatoriedades.isEmpty() ? "" : "\n") + "Observação obrigatória em não aplicável";
        }
        if(setoresDisplay.get(position).getChecklistObrigatorio() != null && setoresDisplay.get(position).getChecklistObrigatorio()){
            obrigatoriedades = obrigatoriedades + (!obrigatoriedades.isEmpty() ? "\n" : "") + "Preenchimento de checkist obrigatório";
        }
        // With no rule set the label is hidden, which also clears text left from a recycled row.
        if(!obrigatoriedades.isEmpty()){
            holder.tvObrigatoriedade.setText(obrigatoriedades);
            holder.tvObrigatoriedade.setVisibility(View.VISIBLE);
        } else{
            holder.tvObrigatoriedade.setVisibility(View.GONE);
        }
    }

    @Override
    public SetorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_checklist_setor, parent, false);
        return new SetorViewHolder(view);
    }

    public List<Setor> getSetores() {
        return setores;
    }

    public void setSetores(List<Setor> setores) {
        this.setores = setores;
    }

    public void setSetoresDisplay(List<Setor> setoresDisplay) {
        this.setoresDisplay = setoresDisplay;
    }

    class SetorViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout llSetores;
        TextView tvSetor;
        ImageView imgEditar;
        TextView tvNA;
        TextView tvOK;
        TextView tvIN;
        TextView tvNOK;
        TextView tvNada;
        ImageView ivNA;
        ImageView ivOK;
        ImageView ivIN;
        ImageView ivNOK;
        ImageView ivNada;
        TextView tvObrigatoriedade;

        public SetorViewHolder(View itemView) {
            super(itemView);
            // The inflated root is cast to ConstraintLayout, so item_checklist_setor must have one
            // as its root.
            llSetores = (ConstraintLayout) itemView;

            tvSetor = itemView.findViewById(R.id.tvSetor);
            imgEditar = itemView.findViewById(R.id.imgEditar);
            tvNA = itemView.findViewById(R.id.tvNA);
            tvOK = itemView.findViewById(R.id.tvOK);
            tvIN = itemView.findViewById(R.id.tvIN);
            tvNOK = itemView.findViewById(R.id.tvNOK);
            tvNada = itemView.findViewById(R.id.tvNada);
            ivNA = itemView.findViewById(R.id.ivNA);
            ivOK = itemView.findViewById(R.id.ivOK);
            ivIN = itemView.findViewById(R.id.ivIN);
            ivNOK = itemView.findViewById(R.id.ivNOK);
            ivNada = itemView.findViewById(R.id.ivNada);
            tvObrigatoriedade = itemView.findViewById(R.id.tvObrigatoriedade);
        }

    }
}
