/*
 * RecyclerView adapter that works as a picker over Obra items. Each row shows the item's name and
 * its client's name, and a tap closes the activity, returning the chosen item's id as the result.
 * Items arrive through setItens. Each bind looks up the client through ClienteDao and stores it on
 * the Obra. The row's position is kept in the row view's tag, so the one shared click listener can
 * tell which item was tapped.
 */
package br.com.ixvetor.nr18.projeto;

import android.app.Activity;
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
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.ClienteDao;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class EstabelecimentoAdapter extends RecyclerView.Adapter<EstabelecimentoAdapter.ViewHolder> implements View.OnClickListener{

    private Activity activity;
    private List<Obra> itens;
    /**
     * One DAO instance is reused for every row bind.
     */
    private ClienteDao clienteDao = new ClienteDao();

    public EstabelecimentoAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list, whether setItens was never called or was given null, is replaced by an
        // empty list, so the adapter reports zero rows.
        if (itens == null) {
            itens = new ArrayList<Obra>();
        }
        return itens.size();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlLista: {
                if (itens.size() == 0) {
                    return;
                }
                // Hides the soft keyboard from the tapped view's window before the activity
                // closes.
                InputMethodManager inputMethodManager = (InputMethodManager) Moblean.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                Intent intent = new Intent();
                // The tag set in onBindViewHolder holds the position as an Integer. It is read
                // back through its text, so tag 2 selects itens.get(2).
                int position = Integer.parseInt(view.getTag().toString());
                // The chosen id travels as a string under "idPesquisa" with RESULT_OK, to the
                // activity that started this one for a result.
                intent.putExtra("idPesquisa", Funcoes.getStringUUID(itens.get(position).getId()));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Obra obra = itens.get(position);
        holder.rlLista.setTag(position);
        holder.rlLista.setOnClickListener(this);
        holder.tvDescricao.setText(obra.getNome());
        // This is one database lookup per bind, and it overwrites the Obra's client each time the
        // row is shown. When the lookup finds no client, the detail line is left empty.
        obra.setCliente(clienteDao.localizarPorId(obra.getIdCliente()));
        holder.tvDetalhe.setText(obra.getCliente() != null ? obra.getCliente().getNome() : "");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe,parent,false);
        return new EstabelecimentoAdapter.ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder   {
        LinearLayout rlLista;
        TextView tvDescricao;
        TextView tvDetalhe;

        public ViewHolder(View itemView) {
            super(itemView);
            // The root of item_descricao_detalhe must be a LinearLayout. The whole row is the
            // click target.
            rlLista = (LinearLayout) itemView;
            tvDescricao = itemView.findViewById(R.id.tvDescricao);
            tvDetalhe = itemView.findViewById(R.id.tvDetalhe);
        }
    }

    /**
     * This does not notify the RecyclerView, so the list is not redrawn until a notify call is
     * made.
     */
    public void setItens(List<Obra> itens) {
        this.itens = itens;
    }
}
