/*
 * Backs a RecyclerView list of the environments linked to a GHE, plus one trailing empty entry
 * that serves as the add row. setGheEnvironments installs the list and appends that row.
 * onBindViewHolder decides for each row whether tapping the name opens the multi-select
 * environment search, passing the ids already chosen, or shows the full name in a dialog. The
 * remove icon deletes the entry at its tagged position straight from the shared list, and the
 * search result returns to the hosting activity under REQUEST_CODE_PESQUISA_AMBIENTE.
 */
package br.com.ixvetor.nr18.ghe;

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
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.setor.SearchableSetorActivity;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class GheEnvironmentAdapter extends RecyclerView.Adapter<GheEnvironmentAdapter.GheAmbienteViewHolder> implements View.OnClickListener {

    private Activity activity;
    /**
     * Changed in place by setGheEnvironments and the remove listener; getGheEnvironments hands out
     * this same list.
     */
    private List<GheAmbiente> gheEnvironments = new ArrayList<>();

    public GheEnvironmentAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list is replaced with an empty one, so the count is 0 rather than a crash.
        if (gheEnvironments == null) {
            gheEnvironments = new ArrayList<>();
        }
        return gheEnvironments.size();
    }

    @Override
    public void onClick(View v) {
        // Opens the environment search in multi-select mode without any preselected ids, unlike
        // the add-row listener below.
        Intent intent = new Intent(activity, SearchableSetorActivity.class);
        intent.setAction("action_pesquisa_multipla");
        activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE);
    }

    /**
     * Keeps the caller's list itself, so the add row appended here also appears in the caller's
     * list; a null argument becomes a new empty list.
     */
    public void setGheEnvironments(List<GheAmbiente> gheEnvironments) {
        this.gheEnvironments = gheEnvironments;
        if (this.gheEnvironments == null) {
            this.gheEnvironments = new ArrayList<>();
        }
        // An empty trailing item is shown as the "add" row
        if (this.gheEnvironments.isEmpty()) {
            this.gheEnvironments.add(new GheAmbiente());
        }
        // An add row is appended only when the last entry has a non-null id; a last entry with a
        // null id is taken as an add row already in place.
        if (this.gheEnvironments.get(this.gheEnvironments.size() - 1).getId() != null) {
            this.gheEnvironments.add(new GheAmbiente());
        }
    }

    private View.OnClickListener txtNewAmbienteOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SearchableSetorActivity.class);
            intent.setAction("action_pesquisa_multipla");
            // Sized one less than the list because the trailing add row has no environment. Each
            // entry with an environment writes its id string into the next slot, and the array is
            // sent as parametro_ids_registros_selecionados.
            String[] ids = new String[gheEnvironments.size() - 1];
            int posicaoIds = 0;
            for (GheAmbiente gheAmbiente : gheEnvironments) {
                if (gheAmbiente.getAmbiente() != null) {
                    ids[posicaoIds] = gheAmbiente.getAmbiente().getId().toString();
                    posicaoIds++;
                }
            }
            intent.putExtra("parametro_ids_registros_selecionados", ids);
            activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE);
        }

    };

    private View.OnClickListener txtViewEnvironmentsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.ambiente)
                    .setMessage(((TextView)v).getText())
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

    };

    private View.OnClickListener imgRemoveOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in onBindViewHolder. notifyDataSetChanged
            // rebinds every row, so the remaining rows get tags that match their new positions.
            int position = (int) v.getTag();
            getGheEnvironments().remove(position);
            GheEnvironmentAdapter.this.notifyDataSetChanged();
        }

    };

    @Override
    public void onBindViewHolder(@NonNull GheAmbienteViewHolder holder, int position) {
        holder.txtEnvironmentName.setTag(position);
        Setor s = gheEnvironments.get(position).getAmbiente();
        // A row without an environment is the add row: blank text, add icon shown, remove icon
        // hidden. Both icons are set in each branch because holders are recycled between the two
        // kinds of row.
        if (s == null) {
            holder.txtEnvironmentName.setOnClickListener(txtNewAmbienteOnClickListener);
            holder.txtEnvironmentName.setText("");
            holder.imgAdd.setVisibility(View.VISIBLE);
            holder.imgRemove.setVisibility(View.GONE);
        } else {
            holder.txtEnvironmentName.setOnClickListener(txtViewEnvironmentsOnClickListener);
            // The code is prefixed when present, so code A1 and name Sala give "A1 - Sala"; a null
            // or empty code shows the name alone.
            holder.txtEnvironmentName.setText(s.getCodigo() != null && !s.getCodigo().isEmpty() ?
                    String.format("%s - %s", s.getCodigo(), s.getNome()) : s.getNome());
            holder.imgAdd.setVisibility(View.GONE);
            holder.imgRemove.setVisibility(View.VISIBLE);
            holder.imgRemove.setTag(position);
            holder.imgRemove.setOnClickListener(imgRemoveOnClickListener);
        }
    }

    @NonNull
    @Override
    public GheAmbienteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        View view = layoutInflater.inflate(R.layout.item_ghe_ambiente, parent, false);
        return new GheAmbienteViewHolder(view);
    }

    /**
     * Holds the name text and the two icons found in item_ghe_ambiente.
     */
    class GheAmbienteViewHolder extends RecyclerView.ViewHolder {

        private TextView txtEnvironmentName;
        private ImageView imgRemove;
        private ImageView imgAdd;

        public GheAmbienteViewHolder(View v) {
            super(v);
            txtEnvironmentName = v.findViewById(R.id.txtNomeAmbiente);
            imgRemove = v.findViewById(R.id.imgRemover);
            imgAdd = v.findViewById(R.id.imgAdd);
        }

    }

    public Activity getActivity() {
        return activity;
    }

    public List<GheAmbiente> getGheEnvironments() {
        return gheEnvironments;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
