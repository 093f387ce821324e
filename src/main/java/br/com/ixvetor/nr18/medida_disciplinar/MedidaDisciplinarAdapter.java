/*
 * RecyclerView adapter for the measure picker. Each row shows "group - name" over the measure's
 * description. Tapping a row hides the keyboard, serialises that measure to JSON with Gson and
 * returns it as the jsonResultadoPesquisa extra before finishing the host activity. This is how
 * CadastroTrabalhadorMedidaDisciplinarActivity receives the selection.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MedidaDisciplinarAdapter extends RecyclerView.Adapter<MedidaDisciplinarAdapter.ViewHolder> implements View.OnClickListener {
    private List<MedidaDisciplinar> itens;
    private Activity activity;

    public MedidaDisciplinarAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null list is replaced here by an empty one, so the RecyclerView sees zero rows before
     * setItens is called.
     */
    @Override
    public int getItemCount() {
        if (itens == null) {
            itens = new ArrayList<MedidaDisciplinar>();
        }
        return itens.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlLista) {
            InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            Intent intent = new Intent();
            // The row position is read back from the tag set in onBindViewHolder. The result is
            // set before finish so the caller receives it.
            int pos = Integer.parseInt(v.getTag().toString());
            MedidaDisciplinar medida = itens.get(pos);
            String jsonResultadoPesquisa = new Gson().toJson(medida);
            intent.putExtra("jsonResultadoPesquisa", jsonResultadoPesquisa);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MedidaDisciplinar medida = itens.get(position);
        holder.rlLista.setTag(position);
        holder.rlLista.setOnClickListener(this);
        // Each bound measure needs a non-null grupo, whose name is shown first as "group - name".
        holder.tvDescricao.setText(String.format("%s - %s", medida.getGrupo().getNome(), medida.getNome()));
        holder.tvDetalhe.setText(medida.getDescricao());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe, parent, false);
        return new ViewHolder(itemView);
    }

    public List<MedidaDisciplinar> getItens() {
        return itens;
    }

    /**
     * Replaces the list without notifying the RecyclerView, so the caller must trigger a refresh.
     */
    public void setItens(List<MedidaDisciplinar> itens) {
        this.itens = itens;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rlLista;
        TextView tvDescricao;
        TextView tvDetalhe;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated item root is itself the clickable row and is cast to LinearLayout, so
            // item_descricao_detalhe must have a LinearLayout root.
            rlLista = (LinearLayout) itemView;
            tvDescricao = itemView.findViewById(R.id.tvDescricao);
            tvDetalhe = itemView.findViewById(R.id.tvDetalhe);
        }
    }
}
