/*
 * RecyclerView adapter that turns TrabalhadorMedidaDisciplinar records into rows inflated from
 * trabalhador_medida_disciplinar_item. Each row shows the formatted date and time, the grade label
 * on its grade color, the user's name and the deviation name. The list is swapped in through
 * setItens, and the caller must notify the adapter afterwards.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrabalhadorMedidaDisciplinarAdapter extends RecyclerView.Adapter<TrabalhadorMedidaDisciplinarAdapter.TrabalhadorMedidaDisciplinarViewHolder>  {

    private Activity activity;
    private List<TrabalhadorMedidaDisciplinar> itens = new ArrayList<>();
    /**
     * Shared by all adapters and used from onBindViewHolder, which RecyclerView calls on the main
     * thread. Locale.US fixes the digit format.
     */
    private static final DateFormat DF_HORA = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    public TrabalhadorMedidaDisciplinarAdapter(Activity activity) {
        this.activity = activity;
        PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
    }

    @Override
    public TrabalhadorMedidaDisciplinarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.trabalhador_medida_disciplinar_item, parent, false);
        return new TrabalhadorMedidaDisciplinarViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TrabalhadorMedidaDisciplinarViewHolder holder, int position) {
        // Each item needs non-null dataHora, usuario and grauMedida for binding to succeed. These
        // are the fields the service's fields list requests.
        TrabalhadorMedidaDisciplinar trab = itens.get(position);

        holder.txtDataHora.setText(DF_HORA.format(trab.getDataHora()));
        holder.txtGrauMedida.setText(trab.getGrauMedidaString());
        // getGrauMedidaCor returns a resource id, which ContextCompat resolves to a color value
        // for the current theme.
        holder.txtGrauMedida.setBackgroundColor(ContextCompat.getColor(getActivity(), trab.getGrauMedidaCor()));
        holder.txtUsuario.setText(trab.getUsuario().getNome());
        holder.txtNomeDesvio.setText(trab.getNomeDesvio());
    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    private TrabalhadorMedidaDisciplinarAdapter getAdapter() {
        return this;
    }

    /**
     * Looks up the four TextViews once per inflated row, so binding only sets their contents.
     */
    class TrabalhadorMedidaDisciplinarViewHolder extends RecyclerView.ViewHolder {
        private TextView txtDataHora;
        private TextView txtGrauMedida;
        private TextView txtUsuario;
        private TextView txtNomeDesvio;

        public TrabalhadorMedidaDisciplinarViewHolder(View itemView) {
            super(itemView);
            txtDataHora = itemView.findViewById(R.id.txtDataHora);
            txtGrauMedida = itemView.findViewById(R.id.txtGrauMedida);
            txtUsuario = itemView.findViewById(R.id.txtUsuario);
            txtNomeDesvio = itemView.findViewById(R.id.txtNomeDesvio);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public List<TrabalhadorMedidaDisciplinar> getItens() {
        return itens;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the given list itself and does not notify the RecyclerView; call notifyDataSetChanged
     * after it.
     */
    public void setItens(List<TrabalhadorMedidaDisciplinar> itens) {
        this.itens = itens;
    }

}
