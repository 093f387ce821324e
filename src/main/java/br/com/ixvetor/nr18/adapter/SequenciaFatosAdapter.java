/*
 * Lists the facts of an accident's sequence as rows with an HH:mm time and a comment, and deletes
 * a fact when its trash icon is tapped. Deletion stamps the fact with excluidoEm and a new version
 * and writes it through an ORMLite DAO. It then reloads the parent AcidenteTrabalho, gives it a
 * new version, clears its exported flag and saves it too. Only after both writes succeed is the
 * fact removed from the in-memory list and the RecyclerView notified. The fact DAO is created in
 * onCreateViewHolder, before any row can be clicked.
 */
package br.com.ixvetor.nr18.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.cat.AcidenteSequenciaFato;
import br.com.ixvetor.nr18.cat.AcidenteTrabalho;
import br.com.ixvetor.nr18.cat.SequenciaFatosActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SequenciaFatosAdapter extends RecyclerView.Adapter<SequenciaFatosAdapter.ItemPreAnaliseViewHolder> {

    /**
     * Pattern HH:mm gives a 24-hour time such as 14:05, and Locale.US fixes the digits used.
     */
    private static final DateFormat DF_HORA = new SimpleDateFormat("HH:mm", Locale.US);
    private SequenciaFatosActivity activity;
    private List<AcidenteSequenciaFato> sequenciaFatosItens;
    private AcidenteSequenciaFato acidenteSequenciaFato;
    private AcidenteTrabalho acidenteTrabalho;
    /**
     * Recreated on each onCreateViewHolder call and left unchanged when creation throws; the
     * delete click writes through it.
     */
    Dao<AcidenteSequenciaFato, UUID> sequenciaFatosDao;

    public SequenciaFatosAdapter(SequenciaFatosActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one, so nothing shows until setSequenciaFatosItens
        // supplies facts.
        if (sequenciaFatosItens == null) {
            sequenciaFatosItens = new ArrayList<>();
        }
        return sequenciaFatosItens.size();
    }

    @Override
    public void onBindViewHolder(final ItemPreAnaliseViewHolder holder, final int position) {
        // Overwritten on each bind, so it only ever holds the last bound fact.
        acidenteSequenciaFato = sequenciaFatosItens.get(position);
        holder.llSequenciaDeFatos.setTag(position);
        holder.tvHoraFato.setText(DF_HORA.format(acidenteSequenciaFato.getDataHora()));
        holder.tvAcaoFato.setText(acidenteSequenciaFato.getComentario());
        // The position is stored so the delete click can find its fact. It goes stale when an
        // earlier row is removed, and the range notify in onClick corrects that.
        holder.ivApagarItemSequencia.setTag(position);
    }


    @Override
    public ItemPreAnaliseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_sequencia_de_fatos, parent, false);

        try {
            sequenciaFatosDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteSequenciaFato.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return new ItemPreAnaliseViewHolder(view);
    }

    public List<AcidenteSequenciaFato> getSequenciaFatosItens() {
        return sequenciaFatosItens;
    }

    /**
     * The list is kept by reference, so deletions in onClick also remove facts from the caller's
     * list.
     */
    public void setSequenciaFatosItens(List<AcidenteSequenciaFato> sequenciaFatosItens) {
        this.sequenciaFatosItens = sequenciaFatosItens;
    }

    class ItemPreAnaliseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout llSequenciaDeFatos;
        TextView tvHoraFato;
        TextView tvAcaoFato;
        TextView tvSeparador;
        ImageView ivApagarItemSequencia;

        public ItemPreAnaliseViewHolder(View view) {
            super(view);
            llSequenciaDeFatos = (LinearLayout) view.findViewById(R.id.llSequenciaDeFatos);
            tvHoraFato = (TextView) view.findViewById(R.id.tvHoraFato);
            tvAcaoFato = (TextView) view.findViewById(R.id.tvAcaoFato);
            tvSeparador = (TextView) view.findViewById(R.id.tvSeparador);
            ivApagarItemSequencia = view.findViewById(R.id.ivApagarItemSequencia);
            ivApagarItemSequencia.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ivApagarItemSequencia) {
                try {
                    int pos = (int) v.getTag();
                    AcidenteSequenciaFato fato = SequenciaFatosAdapter.this.sequenciaFatosItens.get(pos);
                    // The fact is soft-deleted in the database, while the adapter drops it from
                    // its list below.
                    fato.setExcluidoEm(new Date());
                    fato.setVersao(System.currentTimeMillis());
                    // atualizar dados banco.
                    sequenciaFatosDao.update(fato);

                    // The parent accident is reloaded by id so its record also gets a new version
                    // and is flagged as not exported after one of its facts is deleted.
                    Dao<AcidenteTrabalho, UUID> acidentesDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
                    AcidenteTrabalho acidenteAtt = acidentesDao.queryForId(fato.getAcidenteTrabalho().getId());
                    acidenteAtt.setVersao(System.currentTimeMillis());
                    acidenteAtt.setExportado(false);

                    acidentesDao.update(acidenteAtt);


                    // Example: with five facts, deleting index 1 leaves four, and rows from index
                    // 1 are rebound so the fact formerly at index 2 gets tag 1.
                    sequenciaFatosItens.remove(pos);
                    notifyItemRemoved(pos);
                    notifyItemRangeChanged(pos, sequenciaFatosItens.size());

                } catch (SQLException e) {
                    // Only SQLException is caught. On it the list and the screen stay unchanged,
                    // though the in-memory fact keeps its new excluidoEm and version.
                    Crashlytics.logException(e);
                    Toast.makeText(activity.getApplicationContext(), "Ocorreu algum problema ao apagar o fato", Toast.LENGTH_LONG).show();
                }

            }

        }

    }
}
