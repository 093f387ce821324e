/*
 * Shows NaturezaLesao records in a RecyclerView, with descricao in tvDescricao and detalhe in
 * tvDetalhe, and hands the tapped record's id back to the calling activity. Binding tags each row
 * with its position and registers the adapter as its listener; onClick uses the tag to find the
 * record, sets idPesquisa with RESULT_OK, and finishes the activity.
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

public class NaturezaLesaoAdapter extends RecyclerView.Adapter<NaturezaLesaoAdapter.ViewHolder> implements View.OnClickListener {

    private List<NaturezaLesao> itens;
    private Activity activity;

    public NaturezaLesaoAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Substitutes an empty list for null, so the count is 0 until setItens supplies data.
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
        switch (view.getId()) {
            case R.id.rlLista:
                InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard from the tapped view's window before the activity
                // closes.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                Intent resultIntent = new Intent();
                // Position saved in onBindViewHolder; a tag of 4, for example, selects
                // itens.get(4), so itens must not change without a rebind.
                int adapterPosicao = Integer.parseInt(view.getTag().toString());
                resultIntent.putExtra("idPesquisa", itens.get(adapterPosicao).getId());
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
                break;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        NaturezaLesao vo = itens.get(position);

        holder.rlLista.setTag(position);
        holder.rlLista.setOnClickListener(this);

        holder.tvDescricao.setText(vo.getDescricao());
        holder.tvDetalhe.setText(vo.getDetalhe());

    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflates against the parent for its layout params but leaves attaching to RecyclerView.
        View v = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe, parent, false);
        return new ViewHolder(v);
    }

    public List<NaturezaLesao> getItens() {
        return itens;
    }

    public void setItens(List<NaturezaLesao> itens) {
        this.itens = itens;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rlLista;
        TextView tvDescricao;
        TextView tvDetalhe;


        public ViewHolder(View view) {
            super(view);
            // The row root must be a LinearLayout with id rlLista, since it is cast here and
            // onClick only reacts to that id.
            this.rlLista = (LinearLayout) view;
            this.tvDescricao = (TextView) view.findViewById(R.id.tvDescricao);
            this.tvDetalhe = (TextView) view.findViewById(R.id.tvDetalhe);
        }
    }
}
