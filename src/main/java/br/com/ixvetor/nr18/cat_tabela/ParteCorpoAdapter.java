/*
 * RecyclerView adapter that lists ParteCorpo rows as description and detail, and returns the one
 * the user taps. onBindViewHolder stores each row's position as a tag, and the adapter itself
 * handles every click. The click reads that position back, puts the chosen id in the result
 * intent, and finishes the host activity. The list is supplied through setItens, and the caller
 * must notify the adapter afterwards.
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

public class ParteCorpoAdapter extends RecyclerView.Adapter<ParteCorpoAdapter.ViewHolder> implements View.OnClickListener {

    private Activity activity;
    /**
     * May be null until setItens is called; getItemCount replaces null with an empty list.
     */
    private List<ParteCorpo> itens;

    public ParteCorpoAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // RecyclerView asks for the count before binding, so onBindViewHolder can index the list
        // without its own null check.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ParteCorpo item = itens.get(i);

        // The position is stored as a tag so the single shared listener can tell which row was
        // tapped.
        viewHolder.rlLista.setTag(Integer.valueOf(i));
        viewHolder.rlLista.setOnClickListener(this);
        viewHolder.tvDescricao.setText(item.getDescricao());
        viewHolder.tvDetalhe.setText(item.getDetalhe());
    }

    @Override
    public void onClick(View view) {
        // The item layout's root must carry the id rlLista, or clicks on it are ignored.
        if (view.getId() == R.id.rlLista) {
            // Hides the soft keyboard from the tapped row's window before the activity closes.
            final InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            Intent intent = new Intent();
            // Turns the tag set in onBindViewHolder back into an index into itens.
            int i = Integer.parseInt(view.getTag().toString());
            ParteCorpo item = itens.get(i);

            // The caller receives the chosen id under "idPesquisa" with RESULT_OK.
            intent.putExtra("idPesquisa", item.getId());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemLayoutView = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe, viewGroup, false);
        return new ViewHolder(itemLayoutView);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rlLista;
        TextView tvDescricao;
        TextView tvDetalhe;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            // The inflated root itself is the clickable row, so item_descricao_detalhe must have a
            // LinearLayout as its root.
            rlLista = (LinearLayout) itemLayoutView;
            tvDescricao = (TextView) itemLayoutView.findViewById(R.id.tvDescricao);
            tvDetalhe = (TextView) itemLayoutView.findViewById(R.id.tvDetalhe);
        }
    }



    public List<ParteCorpo> getItens() {
        return itens;
    }

    public void setItens(List<ParteCorpo> itens) {
        this.itens = itens;
    }
}
