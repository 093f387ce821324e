/*
 * RecyclerView adapter for a risk-factor picker. Each row shows the code, group and name, with the
 * code's background colored by keywords found in the group name. Tapping a row hides the soft
 * keyboard, returns the item's id to the caller under "idPesquisa" with RESULT_OK, and finishes
 * the activity. Each row's position is stored as its view tag, which lets this single shared click
 * listener find the tapped item.
 */
package br.com.ixvetor.nr18.fator_risco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.FuncoesString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FatorRiscoAdapter extends RecyclerView.Adapter<FatorRiscoAdapter.FatorRiscoViewHolder> implements View.OnClickListener {

    private List<FatorRisco> fatoresRisco;
    private Activity activity;

    public FatorRiscoAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one, so the adapter reports zero rows before
        // setFatoresRisco is called.
        if (this.fatoresRisco == null) {
            this.fatoresRisco = new ArrayList<>();
        }
        return this.fatoresRisco.size();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the row container is given this listener, so other ids fall through to the
            // default branch.
            case R.id.rlLista:
                InputMethodManager mgr = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                Intent data = new Intent();
                // The tag holds the position set in onBindViewHolder when the row was last bound.
                int position = Integer.parseInt(view.getTag().toString());
                data.putExtra("idPesquisa", fatoresRisco.get(position).getId());
                this.activity.setResult(Activity.RESULT_OK, data);
                this.activity.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBindViewHolder(FatorRiscoViewHolder holder, int position) {
        FatorRisco fatorRisco = this.fatoresRisco.get(position);

        holder.rlLista.setTag(position);
        holder.rlLista.setOnClickListener(this);

        holder.tvCodigo.setText(fatorRisco.getCodigo());
        holder.tvGrupoFatorRisco.setText(fatorRisco.getNomeGrupo());
        // The group name is lowercased with the ROOT locale and has its accents removed, so
        // "Químico" becomes "quimico" and matches the plain keywords below.
        String agenteNocivo = FuncoesString.removerAcentuacao(fatorRisco.getNomeGrupo().toLowerCase(Locale.ROOT));

        int cor;

        // The checks run in order and the first match wins. For example, "Acidente" contains
        // "acidente" and gets azul_claro, while a name with none of the keywords falls through to
        // light gray.
        if (agenteNocivo.contains("fisico")) {
            cor = R.color.verde_onsafety_escuro;
        } else if (agenteNocivo.contains("quimico")) {
            cor = R.color.vermelho_escuro;
        } else if (agenteNocivo.contains("biologico")) {
            cor = R.color.marrom;
        } else if (agenteNocivo.contains("ergonomico")) {
            cor = R.color.amarelo_ixvetor_escuro;
        } else if (agenteNocivo.contains("mecanico") || agenteNocivo.contains("acidente") || agenteNocivo.contains("periculoso") || agenteNocivo.contains("penoso") || agenteNocivo.contains("associacao")) {
            cor = R.color.azul_claro;
        } else if (agenteNocivo.contains("ausencia")) {
            cor = R.color.verde_onsafety;
        } else {
            cor = R.color.cinza_onsafety_claro;
        }
        holder.tvCodigo.setBackgroundColor(ContextCompat.getColor(activity, cor));

        holder.tvDescricao.setText(fatorRisco.getNome());
    }

    @Override
    public FatorRiscoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.item_fator_risco, parent, false);
        return new FatorRiscoViewHolder(view);
    }

    class FatorRiscoViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rlLista;
        TextView tvCodigo, tvGrupoFatorRisco, tvDescricao;

        public FatorRiscoViewHolder(View itemView) {
            super(itemView);
            // The inflated item's root view is the ConstraintLayout itself, and it serves as the
            // clickable row.
            rlLista = (ConstraintLayout) itemView;
            tvCodigo = itemView.findViewById(R.id.tvCodigo);
            tvGrupoFatorRisco = itemView.findViewById(R.id.tvGrupoFatorRisco);
            tvDescricao = itemView.findViewById(R.id.tvDescricao);
        }
    }

    public List<FatorRisco> getFatoresRisco() {
        return fatoresRisco;
    }

    public void setFatoresRisco(List<FatorRisco> fatoresRisco) {
        // This only swaps the list reference without notifying the RecyclerView, so the rows
        // change only after a notify call.
        this.fatoresRisco = fatoresRisco;
    }
}
