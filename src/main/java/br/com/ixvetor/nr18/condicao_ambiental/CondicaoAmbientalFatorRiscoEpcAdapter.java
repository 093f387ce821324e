/*
 * Lists an Activity's EPC join rows, each with a remove button. A tap on the button deletes that
 * join row from the database at once and then drops it from the in-memory list. Callers supply the
 * rows through setEpcs, and getEpcs returns the list as it stands after removals. Until setEpcs is
 * called, getItemCount treats the list as empty.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CondicaoAmbientalFatorRiscoEpcAdapter extends RecyclerView.Adapter<CondicaoAmbientalFatorRiscoEpcAdapter.CondicaoAmbientalFatorRiscoEpcViewHolder>
        implements View.OnClickListener {
    private Activity activity;
    private List<CondicaoAmbientalFatorRiscoEpc> epcs;

    public CondicaoAmbientalFatorRiscoEpcAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list becomes empty, so the adapter shows zero rows.
        if (epcs == null) {
            epcs = new ArrayList<>();
        }
        return epcs.size();
    }

    @Override
    public void onClick(View v) {
        // Only the remove button acts. Taps on the row itself also reach this method but match no
        // branch.
        if (v.getId() == R.id.imgClear) {
            try {
                int pos = (int) v.getTag();
                CondicaoAmbientalFatorRiscoEpc condicaoAmbientalFatorRiscoEpc = epcs.get(pos);
                // The database delete runs first, and the row leaves the list only if it succeeds.
                // On SQLException the error is logged and both the row and the list stay
                // unchanged.
                DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalFatorRiscoEpc.class).delete(condicaoAmbientalFatorRiscoEpc);
                epcs.remove(pos);
                // A full refresh rebinds every view, so rows after the removed one get their
                // shifted positions as new tags; with positions 0..3, deleting 1 retags the old 2
                // and 3 as 1 and 2.
                notifyDataSetChanged();
            } catch (SQLException ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    @Override
    public void onBindViewHolder(CondicaoAmbientalFatorRiscoEpcViewHolder holder, int pos) {
        CondicaoAmbientalFatorRiscoEpc condicaoAmbientalFatorRiscoEpc = epcs.get(pos);
        // When the join row has no Epc, the name text is not set.
        if (condicaoAmbientalFatorRiscoEpc.getEpc() != null) {
            holder.tvNome.setText(condicaoAmbientalFatorRiscoEpc.getEpc().getNome());
        }
        holder.imgClear.setTag(pos);
        holder.imgClear.setOnClickListener(this);
        holder.llItem.setTag(pos);
        holder.llItem.setOnClickListener(this);
    }

    @Override
    public CondicaoAmbientalFatorRiscoEpcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the Activity as context and not attached, because RecyclerView attaches
        // it.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_nome_excluir, parent, false);
        return new CondicaoAmbientalFatorRiscoEpcViewHolder(view);
    }

    public List<CondicaoAmbientalFatorRiscoEpc> getEpcs() {
        return epcs;
    }

    public void setEpcs(List<CondicaoAmbientalFatorRiscoEpc> epcs) {
        this.epcs = epcs;
    }

    class CondicaoAmbientalFatorRiscoEpcViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItem;
        TextView tvNome;
        ImageView imgClear;

        public CondicaoAmbientalFatorRiscoEpcViewHolder(View itemView) {
            super(itemView);
            llItem = (LinearLayout) itemView;
            tvNome = itemView.findViewById(R.id.tvNome);
            imgClear = itemView.findViewById(R.id.imgClear);
        }
    }
}
