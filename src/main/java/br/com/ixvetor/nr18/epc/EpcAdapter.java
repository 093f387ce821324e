/*
 * Binds a list of records to RecyclerView rows and handles every row click in one listener. Each
 * bind stores the row position as a tag on the row and on its two icons, and onClick reads that
 * tag back to find the record. Tapping the row returns the record's id to the caller and closes
 * the screen. The edit icon opens the host activity's edit dialog, and the delete icon asks for
 * confirmation before a soft delete through EpcService. SearchableEpcActivity replaces the list on
 * each search and appends new records to it.
 */
package br.com.ixvetor.nr18.epc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;

public class EpcAdapter extends RecyclerView.Adapter<EpcAdapter.EpcViewHolder>
        implements View.OnClickListener {

    class EpcViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llLista;
        TextView tvNome;
        TextView tvCa;
        ImageView imgEditar;
        ImageView imgExcluir;

        public EpcViewHolder(View view) {
            super(view);
            this.llLista = (LinearLayout) view;
            this.tvNome = (TextView) view.findViewById(R.id.tvNome);
            this.tvCa = (TextView) view.findViewById(R.id.tvCa);
            this.imgEditar = (ImageView) view.findViewById(R.id.imgEditar);
            this.imgExcluir = (ImageView) view.findViewById(R.id.imgExcluir);
        }
    }

    /**
     * Used to inflate rows, build dialogs, run the delete service and return the selected result.
     */
    private Activity activity;
    private List<Epc> epcs;

    public EpcAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The list is null until setEpcs is called; creating an empty one here gives a count of
        // zero and lets later getEpcs callers add to it.
        if (epcs == null) {
            epcs = new ArrayList<>();
        }

        return epcs.size();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llItem) {
            // The keyboard opened by the search field is hidden before the screen closes.
            InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            Intent intent = new Intent();
            int posicao = Integer.parseInt(view.getTag().toString());
            // The caller receives the chosen record's id as a string under idPesquisa.
            intent.putExtra("idPesquisa", Funcoes.getStringUUID(epcs.get(posicao).getId()));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else if (view.getId() == R.id.imgEditar) {
            int posicao = Integer.parseInt(view.getTag().toString());

            if (activity instanceof SearchableEpcActivity) {
                ((SearchableEpcActivity) activity).alterarEpc(epcs.get(posicao));
            }
        } else if (view.getId() == R.id.imgExcluir) {
            // onBindViewHolder stores positions as Integer tags, so the tag can be cast directly.
            int posicao = (Integer) view.getTag();
            final Epc epc = epcs.get(posicao);

            new AlertDialog.Builder(activity)
                    .setTitle("Excluir EPC")
                    .setMessage("Deseja excluir " + epc.getNome() + " dos registros?")
                    .setPositiveButton(R.string.excluir, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EpcService epcService = new EpcService(activity);

                            if (epcService.excluir(epc)) {
                                Toast.makeText(activity, "Exclusão realizada com sucesso!", Toast.LENGTH_SHORT).show();
                                // remove relies on Epc.equals, so the entry with the same id
                                // leaves the list. The soft-deleted row also stays out of later
                                // searches because listar filters on excluidoEm.
                                getEpcs().remove(epc);
                                notifyDataSetChanged();
                            } else {
                                Toast.makeText(activity, "Falha ao excluir o registro!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancelar, null)
                    .show();
        }
    }

    @Override
    public void onBindViewHolder(EpcViewHolder holder, int position) {
        Epc epc = epcs.get(position);

        // Tags are reset on every bind, so after notifyDataSetChanged each view points at its
        // current position.
        holder.llLista.setTag(position);
        holder.llLista.setOnClickListener(this);
        holder.tvNome.setText(epc.getNome());
        holder.imgEditar.setOnClickListener(this);
        holder.imgEditar.setTag(position);
        holder.imgExcluir.setOnClickListener(this);
        holder.imgExcluir.setTag(position);
    }

    @Override
    public EpcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(activity).
                inflate(R.layout.item_epc, parent, false);
        return new EpcViewHolder(view);
    }

    public List<Epc> getEpcs() {
        return epcs;
    }

    public void setEpcs(List<Epc> epcs) {
        this.epcs = epcs;
    }

}
