/*
 * Lists Cid10 entries in a RecyclerView, showing codigo in the tvDescricao slot and descricao in
 * tvDetalhe of the shared item_descricao_detalhe layout. Each bound row carries its position as a
 * tag; a tap hides the keyboard, returns the entry's id as the idPesquisa extra with RESULT_OK,
 * and finishes the activity.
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

public class Cid10Adapter extends RecyclerView.Adapter<Cid10Adapter.ViewHolder> implements View.OnClickListener {

    private List<Cid10> itens;
    private Activity activity;

    public Cid10Adapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null list is swapped for an empty one, so RecyclerView sees zero rows before setItens.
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
        // The listener sits on each row root, so that root must have id rlLista for the tap to be
        // handled.
        switch (view.getId()) {
            case R.id.rlLista:
                InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                Intent resultIntent = new Intent();
                // Reads back the position set in onBindViewHolder; a tap on the first row carries
                // 0 and selects itens.get(0).
                int adapterPosicao = Integer.parseInt(view.getTag().toString());
                resultIntent.putExtra("idPesquisa", itens.get(adapterPosicao).getId());
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
                break;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Cid10 vo = itens.get(position);

        holder.rlLista.setTag(position);
        holder.rlLista.setOnClickListener(this);

        holder.tvDescricao.setText(vo.getCodigo());
        holder.tvDetalhe.setText(vo.getDescricao());

    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe, parent, false);
        return new ViewHolder(v);
    }

    public List<Cid10> getItens() {
        return itens;
    }

    /**
     * Only replaces the list; notify the adapter afterwards or the rows stay as they were.
     */
    public void setItens(List<Cid10> itens) {
        this.itens = itens;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rlLista;
        TextView tvDescricao;
        TextView tvDetalhe;


        public ViewHolder(View view) {
            super(view);
            // The inflated layout's root is cast to LinearLayout, so that layout must keep a
            // LinearLayout root.
            this.rlLista = (LinearLayout) view;
            this.tvDescricao = (TextView) view.findViewById(R.id.tvDescricao);
            this.tvDetalhe = (TextView) view.findViewById(R.id.tvDetalhe);
        }
    }
}
