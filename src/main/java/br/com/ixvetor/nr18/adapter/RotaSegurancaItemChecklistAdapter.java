/*
 * Edits the list of checklist links on a safety-route item. After setRotaSegurancaItemChecklists,
 * the list ends with one empty placeholder entry. Each bind looks up the entry's Checklist through
 * ChecklistService. Rows with a checklist show its idNr and description and can be viewed in a
 * dialog or removed. The placeholder row opens SearchableItemChecklistActivity for a result. That
 * result returns to the host activity under REQUEST_CODE_PESQUISA_ITEM_CHECKLIST and is not
 * handled here.
 */
package br.com.ixvetor.nr18.adapter;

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
import br.com.ixvetor.nr18.activity.SearchableItemChecklistActivity;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemChecklist;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class RotaSegurancaItemChecklistAdapter extends RecyclerView.Adapter<RotaSegurancaItemChecklistAdapter.RotaSegurancaItemChecklistViewHolder> {

    private Activity activity;
    private List<RotaSegurancaItemChecklist> rotaSegurancaItemChecklists = new ArrayList<>();
    /**
     * All three listeners are shared by every row. The remove listener finds its row only through
     * the tag set in onBindViewHolder.
     */
    private View.OnClickListener imgRemoverOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag();
            // position is an int, so remove(int) deletes by index and not by object.
            getRotaSegurancaItemChecklists().remove(position);
            // A full rebind rewrites every remaining tag. For example, removing index 1 from [A,
            // B, placeholder] leaves [A, placeholder] tagged 0 and 1.
            getAdapter().notifyDataSetChanged();
        }
    };
    private View.OnClickListener txtChecklistRotaNovoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SearchableItemChecklistActivity.class);
            intent.setAction("action_pesquisa_multipla");
            // The request goes through the activity, so its onActivityResult receives the picked
            // items.
            activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_ITEM_CHECKLIST);
        }
    };
    private View.OnClickListener txtChecklistRotaVisualizarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The dialog shows the clicked row's "idNr - descricao" text. The OK button has no
            // listener and only dismisses the dialog.
            new AlertDialog.Builder(activity)
            .setTitle(R.string.item_do_checklist)
            .setMessage(((TextView)v).getText())
            .setPositiveButton(R.string.ok, null)
            .show();

        }
    };

    public RotaSegurancaItemChecklistAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        if (rotaSegurancaItemChecklists == null) rotaSegurancaItemChecklists = new ArrayList<>();
        return rotaSegurancaItemChecklists.size();
    }

    /**
     * Keeps exactly one trailing placeholder by adding to the list it was given. null becomes
     * [placeholder]. [A, B] with both ids set becomes [A, B, placeholder]. [A, placeholder] stays
     * as it is.
     */
    public void setRotaSegurancaItemChecklists(List<RotaSegurancaItemChecklist> rotaSegurancaItemChecklists) {
        this.rotaSegurancaItemChecklists = rotaSegurancaItemChecklists;
        if (this.rotaSegurancaItemChecklists == null) this.rotaSegurancaItemChecklists = new ArrayList<>();
        if (this.rotaSegurancaItemChecklists.isEmpty()) {
            this.rotaSegurancaItemChecklists.add(new RotaSegurancaItemChecklist());
        }
        if (this.rotaSegurancaItemChecklists.get(this.rotaSegurancaItemChecklists.size() - 1).getIdChecklist() != null) {
            this.rotaSegurancaItemChecklists.add(new RotaSegurancaItemChecklist());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RotaSegurancaItemChecklistViewHolder holder, int position) {

        holder.txtChecklist.setTag(position);

        // A row whose lookup returns null is bound as the placeholder.
        Checklist checklist = new ChecklistService().localizar(rotaSegurancaItemChecklists.get(position).getIdChecklist());

        if (checklist == null) {
            // Listeners and visibility are reset on every bind because a recycled holder may
            // switch between filled and placeholder rows.
            holder.txtChecklist.setOnClickListener(txtChecklistRotaNovoOnClickListener);
            holder.txtChecklist.setText("");
            holder.imgRemover.setVisibility(View.GONE);
            holder.imgAdd.setVisibility(View.VISIBLE);
        } else {
            holder.txtChecklist.setOnClickListener(txtChecklistRotaVisualizarOnClickListener);
            holder.txtChecklist.setText(checklist.getIdNr() + " - " + checklist.getDescricao());
            holder.imgRemover.setVisibility(View.VISIBLE);
            // Only filled rows get a remove tag and listener, so the placeholder cannot be
            // removed.
            holder.imgRemover.setTag(position);
            holder.imgRemover.setOnClickListener(imgRemoverOnClickListener);
            holder.imgAdd.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RotaSegurancaItemChecklistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_rota_item_checklist, parent, false);
        return new RotaSegurancaItemChecklistViewHolder(view);
    }

    /**
     * Lets the anonymous listeners reach the adapter, since inside them "this" is the listener.
     */
    private RotaSegurancaItemChecklistAdapter getAdapter() {
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<RotaSegurancaItemChecklist> getRotaSegurancaItemChecklists() {
        return rotaSegurancaItemChecklists;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    class RotaSegurancaItemChecklistViewHolder extends RecyclerView.ViewHolder {

        private TextView txtChecklist;
        private ImageView imgRemover;
        private ImageView imgAdd;

        public RotaSegurancaItemChecklistViewHolder(@NonNull View itemView) {
            super(itemView);
            txtChecklist = itemView.findViewById(R.id.txtChecklist);
            imgRemover = itemView.findViewById(R.id.imgRemover);
            imgAdd = itemView.findViewById(R.id.imgAdd);
        }
    }
}
