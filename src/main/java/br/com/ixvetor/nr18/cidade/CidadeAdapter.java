/*
 * Shows Cidade rows in a RecyclerView and hands the tapped city back to the activity that launched
 * the screen. Each bound row stores its adapter position as a view tag and uses the adapter as its
 * click listener. The click handler reads the tag back, hides the soft keyboard, puts the city's
 * id in the "idPesquisa" extra, sets RESULT_OK and finishes the activity. The list is supplied
 * through setItens, and the caller must notify the adapter afterwards.
 */
package br.com.ixvetor.nr18.cidade;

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

public class CidadeAdapter extends RecyclerView.Adapter<CidadeAdapter.ViewHolder> implements View.OnClickListener{

    private Activity activity;
    private List<Cidade> itens;

    public CidadeAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The empty list is created here so the RecyclerView can ask for a count before setItens
        // has been called, getting zero instead of a NullPointerException.
        if (itens == null){
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.rlLista){
            InputMethodManager imm = (InputMethodManager)Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            Intent data = new Intent();
            // The tag was set as an Integer in onBindViewHolder and is parsed back from its string
            // form, so tapping the third row gives tag 2 and selects itens.get(2).
            int posicao = Integer.parseInt(v.getTag().toString());
            data.putExtra("idPesquisa", itens.get(posicao).getId());
            // The result is set before finish so the caller receives RESULT_OK together with the
            // id.
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    public List<Cidade> getItens() {
        return itens;
    }

    public void setItens(List<Cidade> itens) {
        this.itens = itens;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout rlLista;
        TextView tvDescricao;
        TextView tvDetalhe;
        ViewHolder(View itemView) {
            super(itemView);

            // The inflated root itself is cast to LinearLayout, so the item layout's root must be
            // a LinearLayout with id rlLista for onClick to recognise the tap.
            rlLista = (LinearLayout)itemView;
            tvDescricao = (TextView) itemView.findViewById(R.id.tvDescricao);
            tvDetalhe = (TextView) itemView.findViewById(R.id.tvDetalhe);
        }
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Cidade item = itens.get(position);

        // The tag is rewritten on every bind because a recycled holder can be reused for a
        // different position.
        holder.rlLista.setTag(position);

        holder.rlLista.setOnClickListener(this);

        holder.tvDescricao.setText(item.getNome());
        // Only a null state name is handled, as empty text; getEstado itself must not return null.
        holder.tvDetalhe.setText(item.getEstado().getNome() != null ? item.getEstado().getNome(): "");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.item_descricao_detalhe,parent,false);

        return new ViewHolder(view);
    }

}
