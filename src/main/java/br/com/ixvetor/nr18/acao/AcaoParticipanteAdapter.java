/*
 * Shows the participants of an action as a RecyclerView list in which an entry without a user is
 * the empty row used to add more. Tapping that empty row opens SearchableUsuarioActivity for
 * multiple selection and passes the ids of the users already listed. The host activity, not this
 * adapter, receives the result under Preferencias.REQUEST_CODE_PESQUISA_USUARIO. Tapping a filled
 * row shows its name in a dialog, and its remove icon deletes the entry. The three click listeners
 * are shared by every row, and each finds its row through the position that binding stored in the
 * view's tag.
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
import br.com.ixvetor.nr18.activity.SearchableUsuarioActivity;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class AcaoParticipanteAdapter extends RecyclerView.Adapter<AcaoParticipanteAdapter.AcaoParticipanteViewHolder>  {

    private Activity activity;
    /**
     * Holds the very list passed to setUsuarios, not a copy, so removals made here also change the
     * caller's list.
     */
    private List<AcaoParticipante> usuarios = new ArrayList<>();

    /**
     * Removes the row whose position binding stored in the icon's tag. notifyDataSetChanged then
     * rebinds every row, which refreshes the tags that became stale when later rows shifted up.
     */
    private View.OnClickListener imgRemoverOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int posicao = (int) v.getTag();
            getUsuarios().remove(posicao);
            getAdapter().notifyDataSetChanged();
        }
    };

    private View.OnClickListener txtParticipantesNovoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SearchableUsuarioActivity.class);
            intent.setAction("action_pesquisa_multipla");
            // the last item is the empty placeholder, so it is left out of the selected ids
            String[] ids = new String[usuarios.size() - 1];
            int index = 0;
            // Entries without a user are skipped, so ids holds only users already chosen; with
            // three users plus the empty row, the array gets three slots.
            for (AcaoParticipante participante : usuarios) {
                if(participante.getUsuario() == null){
                    continue;
                }
                ids[index] = participante.getUsuario().getId().toString();
                index++;
            }
            intent.putExtra("parametro_ids_registros_selecionados",ids);
            activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_USUARIO);
        }
    };

    /**
     * Shows the tapped row's displayed name in a dialog, with only an OK button to close it.
     */
    private View.OnClickListener txtParticipantesVisualizarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.participante_da_acao)
                    .setMessage(((TextView)v).getText())
                    .setPositiveButton(R.string.ok,null)
                    .show();
        }
    };

    public AcaoParticipanteAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Replaces a null list with an empty one, so the count is then zero.
        if(getUsuarios() == null){
            this.usuarios = new ArrayList<>();
        }
        return getUsuarios().size();
    }

    /**
     * Leaves the list with at least one entry. When the last entry has a non-null id, an empty
     * AcaoParticipante is appended so the list ends with a row for adding; for example, two saved
     * participants become three rows.
     */
    public void setUsuarios(List<AcaoParticipante> usuarios) {
        this.usuarios = usuarios;

        if(usuarios == null){
            this.usuarios = new ArrayList<>();
        }

        if(this.usuarios.isEmpty()){
            this.usuarios.add(new AcaoParticipante());
        }

        if(this.usuarios.get(this.usuarios.size() -1).getId() != null ){
            this.usuarios.add(new AcaoParticipante());
        }

    }

    @Override
    public void onBindViewHolder(@NonNull AcaoParticipanteViewHolder holder, int position) {
        // The tag tells the shared listeners which row was tapped.
        holder.txtParticipantes.setTag(position);
        Usuario usuario = getUsuarios().get(position).getUsuario();
        // Both branches set the listener and both icons because recycled holders keep whatever the
        // previous row left. A row without a user gets the add icon and the search listener; a
        // filled row gets the remove icon, tagged with its position.
        if(usuario == null){
            holder.txtParticipantes.setOnClickListener(txtParticipantesNovoOnClickListener);
            holder.txtParticipantes.setText("");
            holder.imgRemover.setVisibility(View.GONE);
            holder.imgAdd.setVisibility(View.VISIBLE);
        }else{
            holder.txtParticipantes.setOnClickListener(txtParticipantesVisualizarOnClickListener);
            holder.txtParticipantes.setText(usuario.getNome());
            holder.imgAdd.setVisibility(View.GONE);
            holder.imgRemover.setVisibility(View.VISIBLE);
            holder.imgRemover.setTag(position);
            holder.imgRemover.setOnClickListener(imgRemoverOnClickListener);
        }
    }

    @NonNull
    @Override
    public AcaoParticipanteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.item_acao_participantes,parent,false);
        return new AcaoParticipanteViewHolder(view);
    }

    /**
     * Caches the row's text and its remove and add icons, looked up once per inflated view.
     */
    class AcaoParticipanteViewHolder extends RecyclerView.ViewHolder{

        private TextView txtParticipantes;
        private ImageView imgRemover;
        private ImageView imgAdd;

        public AcaoParticipanteViewHolder(@NonNull View itemView) {
            super(itemView);
            txtParticipantes = itemView.findViewById(R.id.txtParticipantes);
            imgRemover = itemView.findViewById(R.id.imgRemover);
            imgAdd = itemView.findViewById(R.id.imgAdd);
        }
    }

    /**
     * Lets the anonymous listeners reach this adapter, since this inside them would mean the
     * listener itself.
     */
    private AcaoParticipanteAdapter getAdapter(){
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<AcaoParticipante> getUsuarios() {
        return usuarios;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
