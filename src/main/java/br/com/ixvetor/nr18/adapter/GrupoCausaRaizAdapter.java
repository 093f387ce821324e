/*
 * Lists the root-cause checklist groups of an accident, one row per group, showing its label,
 * icon, N/A and OK counts and two bars whose widths follow those counts. Tapping a row opens the
 * checklist listing for that group, passing the accident id set through setIdAcidenteTrabalho and
 * the group id. The groups come from setCausaGrupos, and getItemCount swaps a null list for an
 * empty one so nothing is drawn before data arrives.
 */
package br.com.ixvetor.nr18.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.cat.AcidenteCausaGrupoDTO;
import br.com.ixvetor.nr18.cat.AnaliseCausaRaizActivity;
import br.com.ixvetor.nr18.cat.ListagemChecklistCausaRaizActivity;
import br.com.ixvetor.nr18.checklist.Grupo;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GrupoCausaRaizAdapter extends RecyclerView.Adapter<GrupoCausaRaizAdapter.ItemCausaRaizViewHolder> {
    private AnaliseCausaRaizActivity activity;
    private List<AcidenteCausaGrupoDTO> causaGrupos;
    private AcidenteCausaGrupoDTO causaGrupo;
    private Dao<Grupo, UUID> grupoDao;
    private UUID idAcidenteTrabalho;
    
    public GrupoCausaRaizAdapter(AnaliseCausaRaizActivity analiseCausaRaizActivity) {
        this.activity = analiseCausaRaizActivity;
    }

    @Override
    public int getItemCount() {
        if (causaGrupos == null) causaGrupos = new ArrayList<>();
        return causaGrupos.size();
    }

    @Override
    public void onBindViewHolder(ItemCausaRaizViewHolder holder, int position) {
        // The causaGrupo field is overwritten on every bind, so it always holds the last row
        // bound, not a chosen one.
        causaGrupo = causaGrupos.get(position);
        holder.llGrupos.setTag(position);
        // A non-empty idNr is placed before the description with a separator; an idNr of "18"
        // gives "18 - " followed by the description, while an empty one shows the description
        // alone.
        holder.tvGrupo.setText((!causaGrupo.getGrupo().getIdNr().equals("") ? causaGrupo.getGrupo().getIdNr()+ " - " : "") + causaGrupo.getGrupo().getDescricao());
        holder.ivGrupo.setImageResource(causaGrupo.getGrupo().getImagemDrawable());
        float naColor = causaGrupo.getItensNA();
        float okColor = causaGrupo.getItensOK();
        // Example: 3 N/A and 1 OK give weights 0.75 and 0.25. When both counts are 0, each weight
        // is 0.
        float totalColor = naColor + okColor;
        // Swapping a zero total for 1 avoids dividing 0 by 0, which would give NaN weights.
        if (totalColor == 0) totalColor = 1;


        // The count cast to int selects the plural form and also fills the number into the text.
        holder.tvNA.setText(activity.getResources().getQuantityString(R.plurals.nao_aplicaveis, (int) naColor, (int) naColor));
        holder.tvOK.setText(activity.getResources().getQuantityString(R.plurals.conformes, (int) okColor, (int) okColor));

        // Bar widths proportional to the N/A and OK counts
        holder.ivNA.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT ,ViewGroup.LayoutParams.MATCH_PARENT, naColor/totalColor));
        holder.ivOK.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT ,ViewGroup.LayoutParams.MATCH_PARENT, okColor/totalColor));
    }

    @Override
    public ItemCausaRaizViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(activity);
        View view = mInflater.inflate(R.layout.item_grupo, parent, false);
        try {
            grupoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return new ItemCausaRaizViewHolder(view);
    }

    public List<AcidenteCausaGrupoDTO> getCausaGrupos() {
        return causaGrupos;
    }

    public UUID getIdAcidenteTrabalho() {
        return idAcidenteTrabalho;
    }

    public void setCausaGrupos(List<AcidenteCausaGrupoDTO> causaGrupos) {
        this.causaGrupos = causaGrupos;
    }

    public void setIdAcidenteTrabalho(UUID idAcidenteTrabalho) {
        this.idAcidenteTrabalho = idAcidenteTrabalho;
    }

    /**
     * The holder is its own click listener and reads the row position from the tag set in
     * onBindViewHolder.
     */
    class ItemCausaRaizViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView tvGrupo;
        ImageView ivGrupo;
        ConstraintLayout llGrupos;
        LinearLayout llConformidades;
        TextView tvNA;
        TextView tvOK;
        TextView tvIN;
        TextView tvNOK;
        TextView tvNada;
        ImageView ivNA;
        ImageView ivOK;

        public ItemCausaRaizViewHolder(View itemView) {
            super(itemView);
            tvGrupo = (TextView) itemView.findViewById(R.id.tvGrupo);
            ivGrupo = (ImageView) itemView.findViewById(R.id.ivGrupo);
            // The item root is cast to ConstraintLayout, so item_grupo's root must be that type,
            // and its id must be llGrupos for onClick to react.
            llGrupos =(ConstraintLayout) itemView;
            llGrupos.setOnClickListener(this);
            llConformidades = (LinearLayout) itemView.findViewById(R.id.llConformidades);
            tvNA = (TextView) itemView.findViewById(R.id.tvNA);
            tvOK = (TextView) itemView.findViewById(R.id.tvOK);
            tvIN = (TextView) itemView.findViewById(R.id.tvIN);
            tvNOK = (TextView) itemView.findViewById(R.id.tvNOK);
            tvNada = (TextView) itemView.findViewById(R.id.tvNada);
            // The IN and NOK counters are hidden and take no space, while the empty-state text
            // stays invisible but keeps its space.
            tvIN.setVisibility(View.GONE);
            tvNOK.setVisibility(View.GONE);
            tvNada.setVisibility(View.INVISIBLE);
            ivNA = (ImageView) itemView.findViewById(R.id.ivNA);
            ivOK = (ImageView) itemView.findViewById(R.id.ivOK);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.llGrupos) {
                // The tag is an Integer; parsing its text turns it back into the index into
                // causaGrupos.
                int posicao = Integer.parseInt(v.getTag().toString());
                AcidenteCausaGrupoDTO causaGrupo = causaGrupos.get(posicao);
                Intent intent = new Intent(activity, ListagemChecklistCausaRaizActivity.class);
                intent.putExtra("idAcidenteTrabalho", Funcoes.getStringUUID(idAcidenteTrabalho));
                // Both ids go as strings, and getStringUUID handles the accident id, which may be
                // unset.
                intent.putExtra("idGrupo", causaGrupo.getGrupo().getId().toString());
                activity.startActivity(intent);

            }

        }
    }
}
