/*
 * Shows the protective-equipment links of one risk factor in a RecyclerView. Tapping a row's clear
 * icon removes that link from both the database and the list. The list comes in through setEpis,
 * and each bound row stores its position in the tags of its views. The adapter itself is the click
 * listener, and it reads that tag back to find which link to delete.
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

public class CondicaoAmbientalFatorRiscoEpiAdapter extends RecyclerView.Adapter<CondicaoAmbientalFatorRiscoEpiAdapter.CondicaoAmbientalFatorRiscoEpiViewHolder> implements View.OnClickListener {

    private List<CondicaoAmbientalFatorRiscoEpi> epis;
    private Activity activity;

    public CondicaoAmbientalFatorRiscoEpiAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A missing list is replaced by an empty one, so a layout pass before setEpis shows
        // nothing instead of failing. After this, getEpis returns that empty list rather than
        // null.
        if (epis == null) {
            epis = new ArrayList();
        }
        return epis.size();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgClear) {
            try {
                int position = (int) view.getTag();
                // The row is deleted from the table before the in-memory list changes. If the
                // delete fails, the list stays as it was and the error is only logged.
                DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalFatorRiscoEpi.class).delete(epis.get(position));
                epis.remove(position);
                // A full refresh rebinds every row, which keeps the position tags correct after a
                // removal. For example, with rows 0, 1 and 2, deleting row 1 turns the old row 2
                // into row 1, and its tag is reset to 1.
                notifyDataSetChanged();
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onBindViewHolder(CondicaoAmbientalFatorRiscoEpiViewHolder holder, int position) {
        CondicaoAmbientalFatorRiscoEpi item = epis.get(position);
        holder.tvEquipamento.setText(item.getEpi().getEquipamento());
        holder.tvReferencia.setText(item.getEpi().getReferencia());
        holder.tvCa.setText(String.valueOf(item.getEpi().getCa()));
        holder.imgClear.setTag(position);
        holder.imgClear.setOnClickListener(this);
        holder.llItem.setTag(position);
        holder.llItem.setOnClickListener(this);
    }

    @Override
    public CondicaoAmbientalFatorRiscoEpiViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_condicao_ambiental_fator_risco_epi, parent, false);

        return new CondicaoAmbientalFatorRiscoEpiViewHolder(view);
    }

    class CondicaoAmbientalFatorRiscoEpiViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llItem;
        TextView tvEquipamento;
        TextView tvReferencia;
        TextView tvCa;
        ImageView imgClear;

        public CondicaoAmbientalFatorRiscoEpiViewHolder(View itemView) {
            super(itemView);
            this.llItem = (LinearLayout) itemView;
            this.tvEquipamento = itemView.findViewById(R.id.tvEquipamento);
            this.tvReferencia = itemView.findViewById(R.id.tvReferencia);
            this.tvCa = itemView.findViewById(R.id.tvCa);
            this.imgClear = itemView.findViewById(R.id.imgClear);
        }
    }

    public List<CondicaoAmbientalFatorRiscoEpi> getEpis() {
        return epis;
    }

    public void setEpis(List<CondicaoAmbientalFatorRiscoEpi> epis) {
        this.epis = epis;
    }
}
