/*
 * Shows the workers involved in an action in a RecyclerView. setInvolvedList makes sure the list
 * ends with an empty row. Rows with a worker show its name, open a dialog with it when tapped, and
 * have a remove button. The empty row has an add icon and launches TrabalhadorSearchableActivity
 * in multiple-selection mode, with the already chosen ids preselected. The search result goes back
 * to the hosting activity under REQUEST_CODE_PESQUISA_TRABALHADOR_ENVOLVIDO.
 */
package br.com.ixvetor.nr18.acao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class ActionInvolvedAdapter extends RecyclerView.Adapter<ActionInvolvedAdapter.ActionInvolvedViewHolder> {

    private Activity activity;

    private List<ActionInvolved> involvedList = new ArrayList<>();

    public ActionInvolvedAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {

        // A null list is replaced by an empty one, so the count is 0 instead of failing.
        if (involvedList == null) {
            this.involvedList = new ArrayList<>();
        }

        return involvedList.size();
    }

    // garante uma linha vazia no fim da lista para adicionar novos envolvidos
    public void setInvolvedList(List<ActionInvolved> involvedList) {
        // The given list is kept and changed in place, so the empty row is appended to the
        // caller's own list. A new ActionInvolved() has a null id and counts as the empty row. For
        // example, two saved links become three rows, while a list already ending in a null-id
        // entry gets nothing added.
        this.involvedList = involvedList;

        if (this.involvedList == null) {
            this.involvedList = new ArrayList<>();
        }

        if (this.involvedList.isEmpty()) {
            this.involvedList.add(new ActionInvolved());
        }

        if (this.involvedList.get(this.involvedList.size() - 1).getId() != null) {
            this.involvedList.add(new ActionInvolved());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ActionInvolvedViewHolder holder, final int position) {

        holder.txtInvolved.setTag(position);

        final Trabalhador involved = getInvolvedList().get(position).getEmployee();


        // caso o trabalhador for null significa que é um novo item
        if (involved == null) {

            // Listeners and visibility are set again on every bind because a recycled view may
            // have shown the other kind of row.
            holder.txtInvolved.setOnClickListener(txtNewInvolvedOnClickListener);
            holder.txtInvolved.setText("");
            holder.imgRemove.setVisibility(View.GONE);
            holder.imgAdd.setVisibility(View.VISIBLE);

        } else {

            holder.txtInvolved.setOnClickListener(txtInvolvedViewOnClickListener);
            holder.txtInvolved.setText(involved.getNome());
            holder.imgAdd.setVisibility(View.GONE);
            holder.imgRemove.setVisibility(View.VISIBLE);
            // The position tag tells the shared remove listener which entry to delete.
            holder.imgRemove.setTag(position);
            holder.imgRemove.setOnClickListener(imgRemoverOnClickListener);
        }
    }

    @NonNull
    @Override
    public ActionInvolvedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.action_involved_item, parent, false);

        return new ActionInvolvedViewHolder(view);
    }

    class ActionInvolvedViewHolder extends RecyclerView.ViewHolder {

        private TextView txtInvolved;
        private ImageView imgRemove;
        private ImageView imgAdd;

        public ActionInvolvedViewHolder(@NonNull View itemView) {
            super(itemView);
            this.txtInvolved = (TextView) itemView.findViewById(R.id.txtInvolved);
            this.imgRemove = (ImageView) itemView.findViewById(R.id.imgRemover);
            this.imgAdd = (ImageView) itemView.findViewById(R.id.imgAdd);
        }
    }

    private final View.OnClickListener imgRemoverOnClickListener = view -> {

        // Removes the entry at the tagged position and redraws every row, so the position tags are
        // refreshed before the next click.
        final int posicao = (int) view.getTag();
        getInvolvedList().remove(posicao);
        notifyDataSetChanged();
    };

    private final View.OnClickListener txtNewInvolvedOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(activity, TrabalhadorSearchableActivity.class);
            i.setAction("trabalhador");
            i.putExtra("action_pesquisa_multipla", true);

            List<String> idTrabalhadores = new ArrayList<>();
            //percorre para fazer o marca atualmente para edicao
            for (final ActionInvolved involved : involvedList) {
                // nao devem levar o objeto null
                if (involved.getEmployee() != null) {
                    idTrabalhadores.add(involved.getEmployee().getId().toString());
                }
            }

            // The extra is only added when at least one worker is already chosen.
            if (!idTrabalhadores.isEmpty()) {
                i.putExtra("parametro_ids_registros_selecionados", idTrabalhadores.toArray(new String[0]));
            }

            // The result arrives in the hosting activity's onActivityResult under this request
            // code, not in the adapter.
            activity.startActivityForResult(i, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR_ENVOLVIDO);
        }
    };


    private final View.OnClickListener txtInvolvedViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // dados do trabalhador
            AlertDialog.Builder builder
                    = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.action_involved);
            // The dialog shows only the name text of the tapped row.
            builder.setMessage(((TextView) view).getText());
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    };

    public Activity getActivity() {
        return activity;
    }

    public List<ActionInvolved> getInvolvedList() {
        return involvedList;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
