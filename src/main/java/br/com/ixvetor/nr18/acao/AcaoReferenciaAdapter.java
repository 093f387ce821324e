/*
 * Lists the checklist items referenced by an action, with an empty row that stands for adding one
 * more. The adapter itself is the click listener of every row's text. On a row with no checklist
 * it opens SearchableItemChecklistActivity for multiple selection, and the host activity gets the
 * result under Preferencias.REQUEST_CODE_PESQUISA_ITEM_CHECKLIST. On a filled row it shows the
 * item in a dialog whose delete button removes the reference. Removal goes back through
 * setAcaoReferencias, so an emptied list gets its empty row back before the view is refreshed.
 */
package br.com.ixvetor.nr18.acao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class AcaoReferenciaAdapter extends RecyclerView.Adapter<AcaoReferenciaAdapter.ViewHolder> implements View.OnClickListener{

    private Activity activity;
    /**
     * Holds the very list given to setAcaoReferencias, not a copy, so removals also change the
     * caller's list.
     */
    private List<AcaoReferencia> acaoReferencias = new ArrayList<>();

    public AcaoReferenciaAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Replaces a null list with an empty one, so the count is then zero.
        if(acaoReferencias == null){
            this.acaoReferencias = new ArrayList<>();
        }
        return acaoReferencias.size();
    }

    @Override
    public void onClick(View v) {
        // Only the checklist text is handled, and its position comes from the tag set during
        // binding.
        if(v.getId() == R.id.txtChecklist){
            int posicao = (int) v.getTag();
            if(acaoReferencias.get(posicao).getChecklist() == null) {
                // The empty row starts a multiple-choice search; the chosen items go back to the
                // host activity, not to this adapter.
                Intent intent = new Intent(activity, SearchableItemChecklistActivity.class);
                intent.setAction("action_pesquisa_multipla");
                activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_ITEM_CHECKLIST);
            }else{
                // A filled row shows its displayed text, number and description, with OK to close
                // and a delete button.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.item_do_checklist)
                        .setMessage(((TextView) v).getText())
                        .setPositiveButton(R.string.ok,null)
                        .setNegativeButton(R.string.excluir, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // references coming from another origin cannot be removed
                                if(acaoReferencias.get(posicao).getAcao().getIdOrigem() != null){
                                    Funcoes.mostrarMensagem(activity,String.format("Por ter origem em %s, esta referência não pode ser removida",acaoReferencias.get(posicao).getAcao().getOrigem()));
                                    return;
                                }
                                // posicao was captured when the dialog opened, so it still names
                                // the row that was tapped.
                                acaoReferencias.remove(posicao);
                                // Restores the empty row when this removal left the list empty;
                                // deleting the only reference leaves one empty row.
                                setAcaoReferencias(acaoReferencias);
                                getAdapter().notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * An empty row is added only when the list is empty, so a non-empty list gets no trailing
     * empty row from this method.
     */
    public void setAcaoReferencias(List<AcaoReferencia> acaoReferencias) {
        this.acaoReferencias = acaoReferencias;
        if(acaoReferencias == null){
            this.acaoReferencias = new ArrayList<>();
        }

        if(this.acaoReferencias.isEmpty()){
            this.acaoReferencias.add(new AcaoReferencia());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AcaoReferenciaAdapter.ViewHolder holder, int position) {
        holder.txtChecklist.setTag(position);
        Checklist checklist = acaoReferencias.get(position).getChecklist();
        // Both branches set the listener and the add icon because recycled holders keep the
        // previous row's state. A filled row shows its idNr and description joined by a dash.
        if(checklist == null){
            holder.txtChecklist.setOnClickListener(this);
            holder.txtChecklist.setText("");
            holder.imgAdd.setVisibility(View.VISIBLE);
        }else{
            holder.txtChecklist.setOnClickListener(this);
            holder.txtChecklist.setText(String.format("%s - %s", checklist.getIdNr(), checklist.getDescricao()));
            holder.imgAdd.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.item_acao_referencia,parent,false);
        return new ViewHolder(view);
    }

    /**
     * Caches the row's text and add icon, looked up once per inflated view.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView txtChecklist;
        private ImageView imgAdd;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtChecklist = itemView.findViewById(R.id.txtChecklist);
            imgAdd = itemView.findViewById(R.id.imgAdd);
        }
    }

    /**
     * Lets the anonymous dialog listener reach this adapter, since this inside it would mean the
     * listener itself.
     */
    private AcaoReferenciaAdapter getAdapter(){
        return this;
    }

    public List<AcaoReferencia> getAcaoReferencias() {
        return acaoReferencias;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
