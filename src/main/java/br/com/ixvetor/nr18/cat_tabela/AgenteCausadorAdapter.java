/*
 * Shows AgenteCausador records in a RecyclerView and hands the tapped one's id back to the calling
 * activity. onBindViewHolder stores each row's position as its tag and registers the adapter as
 * its click listener; onClick reads that tag back, puts the record's id into the result Intent as
 * idPesquisa with RESULT_OK, and finishes the activity.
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

public class AgenteCausadorAdapter extends RecyclerView.Adapter<AgenteCausadorAdapter.ViewHolder> implements View.OnClickListener {

    private List<AgenteCausador> itens;
    private Activity activity;

    public AgenteCausadorAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces a null list with an empty one, so the list shows zero rows until setItens is
     * called.
     */
    @Override
    public int getItemCount() {
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onClick(View view) {
        // Only clicks on a view with id rlLista are handled, which must be the row root the
        // ViewHolder casts and the listener is attached to.
        switch (view.getId()) {
            case R.id.rlLista:
                InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                Intent resultIntent = new Intent();
                // The tag is the position from the last bind; for example, the third row carries 2
                // and selects itens.get(2).
                int adapterPosicao = Integer.parseInt(view.getTag().toString());
                resultIntent.putExtra("idPesquisa", itens.get(adapterPosicao).getId());
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
                break;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AgenteCausador vo = itens.get(position);

        holder.rlLista.setTag(position);
        holder.rlLista.setOnClickListener(this);

        holder.tvDescricao.setText(vo.getDescricao());
        holder.tvDetalhe.setText(vo.getDetalhe());

    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe, parent, false);
        return new ViewHolder(v);
    }

    public List<AgenteCausador> getItens() {
        return itens;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the rows to redraw.
     */
    public void setItens(List<AgenteCausador> itens) {
        this.itens = itens;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rlLista;
        TextView tvDescricao;
        TextView tvDetalhe;


        public ViewHolder(View view) {
            super(view);
            this.rlLista = (LinearLayout) view;
            this.tvDescricao = (TextView) view.findViewById(R.id.tvDescricao);
            this.tvDetalhe = (TextView) view.findViewById(R.id.tvDetalhe);
        }
    }
}
