/*
 * Shows a list of SituacaoGeradora descriptions. Tapping a row hides the keyboard and finishes the
 * host activity with RESULT_OK and an "idPesquisa" extra holding that row's id. The caller
 * supplies the list through setSituacoesGeradoras and must refresh the view itself. Each row's
 * position is stored as its view tag so the single shared click listener can tell which item was
 * tapped.
 */
package br.com.ixvetor.nr18.cat_tabela;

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

import java.util.ArrayList;
import java.util.List;

public class SituacaoGeradoraAdapter extends RecyclerView.Adapter<SituacaoGeradoraAdapter.ViewHolder> implements View.OnClickListener {

    private Activity activity;
    private List<SituacaoGeradora> situacoesGeradoras;

    public SituacaoGeradoraAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A list that was never set is replaced by an empty one, so the count is 0 instead of
        // throwing before the first search.
        if(situacoesGeradoras==null) situacoesGeradoras = new ArrayList<>();
        return situacoesGeradoras.size();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.rlLista){
            InputMethodManager imm = (InputMethodManager)Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            Intent data = new Intent();
            // The tag is the Integer position set in onBindViewHolder. For example, tag 3 becomes
            // "3" and then 3, which selects the fourth item.
            int position = Integer.parseInt(view.getTag().toString());
            data.putExtra("idPesquisa", situacoesGeradoras.get(position).getId());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SituacaoGeradora situacaoGeradora = situacoesGeradoras.get(position);
        // The tag is reset on every bind because row views are recycled and would otherwise carry
        // a stale position.
        viewHolder.rlLista.setTag(position);
        viewHolder.rlLista.setOnClickListener(this);
        viewHolder.tvDescricao.setText(situacaoGeradora.getDescricao());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_situacao_geradora, viewGroup, false);
        return new ViewHolder(itemView);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDescricao;
        LinearLayout rlLista;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated root is cast to LinearLayout, and onClick only reacts when this root
            // has the rlLista id, so the item layout must satisfy both.
            rlLista = (LinearLayout) itemView;
            tvDescricao = (TextView) itemView.findViewById(R.id.tvDescricao);
        }
    }

    public List<SituacaoGeradora> getSituacoesGeradoras() {
        return situacoesGeradoras;
    }

    /**
     * The list is only replaced here. Callers must call notifyDataSetChanged for the rows to
     * redraw.
     */
    public void setSituacoesGeradoras(List<SituacaoGeradora> situacoesGeradoras) {
        this.situacoesGeradoras = situacoesGeradoras;
    }
}
