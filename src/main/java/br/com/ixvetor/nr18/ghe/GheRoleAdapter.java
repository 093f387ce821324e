/*
 * Backs a RecyclerView list of the roles linked to a GHE, ending in one empty entry that serves as
 * the add row. setGheRoles installs the list and appends that row. onBindViewHolder decides for
 * each row whether tapping the name opens the multi-select role search with the ids already
 * chosen, or shows the full role text in a dialog. The remove icon deletes the entry at its tagged
 * position from the shared list, and search results return to the hosting activity under
 * REQUEST_CODE_PESQUISA_FUNCAO.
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
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.nr18.mte.SearchableRoleActivity;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class GheRoleAdapter extends RecyclerView.Adapter<GheRoleAdapter.GheFuncaoViewHolder> implements View.OnClickListener {

    private Activity activity;
    /**
     * Changed in place by setGheRoles and the remove listener; getGheRoles returns this same list.
     */
    private List<GheFuncao> gheRoles = new ArrayList<>();

    public GheRoleAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list becomes empty, so the count is 0.
        if (gheRoles == null) {
            gheRoles = new ArrayList<>();
        }
        return gheRoles.size();
    }

    @Override
    public void onClick(View v) {
        // Acts only on the role name view and reads the row position from the tag set in
        // onBindViewHolder. Only an add row, one with no role, opens the search, and no ids are
        // preselected.
        if (v.getId() == R.id.txtNomeFuncao) {
            int position = (int) v.getTag();
            if (gheRoles.get(position).getFuncao() == null) {
                Intent intent = new Intent(activity, SearchableRoleActivity.class);
                intent.setAction("action_pesquisa_multipla");
                activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_FUNCAO);
            }
        }
    }

    /**
     * Keeps the caller's list, so the appended add row is also in the caller's list; a null
     * argument becomes a new empty list.
     */
    public void setGheRoles(List<GheFuncao> gheRoles) {
        this.gheRoles = gheRoles;
        if (this.gheRoles == null) {
            this.gheRoles = new ArrayList<>();
        }
        // An empty trailing item is shown as the "add" row
        if (this.gheRoles.isEmpty()) {
            this.gheRoles.add(new GheFuncao());
        }
        // The add row is added only when the last entry has a non-null id, which a row built by
        // the two-argument GheFuncao constructor or by set_id always has. A null last id is taken
        // as an add row already present.
        if (this.gheRoles.get(this.gheRoles.size() - 1).getId() != null) {
            this.gheRoles.add(new GheFuncao());
        }
    }

    private View.OnClickListener txtNewRoleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SearchableRoleActivity.class);
            intent.setAction("action_pesquisa_multipla");
            // One slot fewer than the list, since the trailing add row has no role. Each entry
            // with a role writes its id string into the next slot, and the array is sent as
            // parametro_ids_registros_selecionados.
            String[] ids = new String[gheRoles.size() - 1];
            int posicaoIds = 0;
            for (GheFuncao gheFuncao : gheRoles) {
                if (gheFuncao.getFuncao() != null) {
                    ids[posicaoIds] = gheFuncao.getFuncao().getId().toString();
                    posicaoIds++;
                }
            }
            intent.putExtra("parametro_ids_registros_selecionados", ids);
            activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_FUNCAO);
        }

    };

    private View.OnClickListener txtViewRoleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.funcao)
                    .setMessage(((TextView)v).getText())
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

    };

    private View.OnClickListener imgRemoveOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The position comes from the tag set at bind time. notifyDataSetChanged rebinds every
            // row, so the remaining tags match their new positions.
            int position = (int) v.getTag();
            getGheRoles().remove(position);
            GheRoleAdapter.this.notifyDataSetChanged();
        }

    };

    @Override
    public void onBindViewHolder(@NonNull GheFuncaoViewHolder holder, int position) {
        holder.txtRoleName.setTag(position);
        OcupacaoProjeto f = gheRoles.get(position).getFuncao();
        // A row without a role is the add row, with blank text and only the add icon showing. Both
        // icons are set in each branch because recycled holders switch between the two kinds of
        // row.
        if (f == null) {
            holder.txtRoleName.setOnClickListener(txtNewRoleOnClickListener);
            holder.txtRoleName.setText("");
            holder.imgAdd.setVisibility(View.VISIBLE);
            holder.imgRemove.setVisibility(View.GONE);
        } else {
            holder.txtRoleName.setOnClickListener(txtViewRoleOnClickListener);
            // Code and description are joined when a code is present, so code 7 and description
            // Mason give "7 - Mason"; a null or empty code shows the description alone.
            holder.txtRoleName.setText(f.getCodigo() != null && !f.getCodigo().isEmpty() ?
                    String.format("%s - %s", f.getCodigo(), f.getDescricao()) : f.getDescricao());
            holder.imgAdd.setVisibility(View.GONE);
            holder.imgRemove.setVisibility(View.VISIBLE);
            holder.imgRemove.setTag(position);
            holder.imgRemove.setOnClickListener(imgRemoveOnClickListener);
        }
    }

    @NonNull
    @Override
    public GheFuncaoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.item_ghe_funcao, parent, false);
        return new GheFuncaoViewHolder(view);
    }

    /**
     * Finds the name text and both icons in item_ghe_funcao.
     */
    class GheFuncaoViewHolder extends RecyclerView.ViewHolder {

        private TextView txtRoleName;
        private ImageView imgAdd;
        private ImageView imgRemove;

        public GheFuncaoViewHolder(View v) {
            super(v);
            txtRoleName = v.findViewById(R.id.txtNomeFuncao);
            imgAdd = v.findViewById(R.id.imgAdd);
            imgRemove = v.findViewById(R.id.imgRemover);
        }

    }

    public Activity getActivity() {
        return activity;
    }

    public List<GheFuncao> getGheRoles() {
        return gheRoles;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
