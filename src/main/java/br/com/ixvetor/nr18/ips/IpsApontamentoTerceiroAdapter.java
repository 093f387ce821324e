/*
 * Shows a list of IpsApontamentoTerceiro rows, each labelled with its terceiro's name and its
 * observed count, and lets the user edit that count or delete the row. The owner must hand over
 * the list through setItens before rows are bound, and getItemCount puts in an empty list when
 * none was set. Each bound row stores its adapter position as a tag on the row layout and on the
 * clear icon. The ViewHolder's single click handler reads that tag either to delete the entry
 * through an ORMLite Dao or to open the editing dialog in editar. Both paths write to the database
 * first and then call notifyDataSetChanged, so labels and tags are rebound from the updated list.
 */
package br.com.ixvetor.nr18.ips;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IpsApontamentoTerceiroAdapter extends RecyclerView.Adapter<IpsApontamentoTerceiroAdapter.ViewHolder> {

    private Activity activity;
    /**
     * Backing list set by the caller; deletions remove entries from this same list object rather
     * than from a copy.
     */
    private List<IpsApontamentoTerceiro> itens;

    public IpsApontamentoTerceiroAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens a dialog prefilled with the current count, with all of its text selected so typing
     * replaces it. The OK button is given a null listener and its real click handler is attached
     * in onShowListener, so a click can keep the dialog open on empty input or a failed update
     * instead of closing it automatically.
     */
    public void editar(IpsApontamentoTerceiro terceiro) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogLayout = inflater.inflate(R.layout.ips_terceiro_cadastro_dialog, null);

        TextInputLayout tilQuantidadeObservados = dialogLayout.findViewById(R.id.tilQuantidade);
        tilQuantidadeObservados.setHint(activity.getString(R.string.quantidade_observados));

        TextInputEditText txtQuantidade = dialogLayout.findViewById(R.id.txtQuantidade);
        txtQuantidade.setText(String.format("%s", terceiro.getQtdeTerceirosObservados()));
        txtQuantidade.setSelection(0, txtQuantidade.getText().length());

        AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(dialogLayout).setTitle(terceiro.getTerceiro().getNome()).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancelar, null).create();

        alertDialog.setOnShowListener(dialog -> {
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                if (txtQuantidade.getText().toString().isEmpty()) {
                    Funcoes.mostrarMensagem(activity, "Digite uma quantidade antes de salvar");
                    return;
                }

                // The in-memory count is set before the update. If the update throws, the previous
                // value is restored, the user is told and the dialog stays open.
                Integer qtdeAnterior = terceiro.getQtdeTerceirosObservados();
                terceiro.setQtdeTerceirosObservados(Integer.parseInt(txtQuantidade.getText().toString()));
                try {
                    Dao daoTerceiro = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamentoTerceiro.class);
                    daoTerceiro.update(terceiro);
                    // Rebinding refreshes the "(n)" count shown in the row label.
                    notifyDataSetChanged();
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                    terceiro.setQtdeTerceirosObservados(qtdeAnterior);
                    Funcoes.mostrarMensagem(activity, "Não foi possível salvar a quantidade");
                    return;
                }
                alertDialog.dismiss();
            });
        });

        Window window = alertDialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to be shown when the dialog opens, so the count can be
            // typed at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        alertDialog.show();
    }

    @Override
    public int getItemCount() {
        // A missing list is replaced by an empty one, so the list reports zero rows before
        // setItens is called.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        IpsApontamentoTerceiro item = itens.get(position);
        // Label format is name then count, for example a terceiro named Silva with 3 observed
        // shows "Silva (3)".
        holder.tvNome.setText(String.format("%s (%s)", item.getTerceiro().getNome(), item.getQtdeTerceirosObservados().toString()));
        // The tags hold the position at bind time. notifyDataSetChanged after each edit or delete
        // rebinds every row, which keeps the tags in step with the list.
        holder.imgClear.setTag(position);
        holder.llItem.setTag(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_nome_excluir, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout llItem;
        TextView tvNome;
        ImageView imgClear;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated item root is cast to LinearLayout, so the item_nome_excluir layout must
            // keep a LinearLayout as its root.
            llItem = (LinearLayout) itemView;
            llItem.setOnClickListener(this);
            tvNome = itemView.findViewById(R.id.tvNome);
            imgClear = itemView.findViewById(R.id.imgClear);
            imgClear.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Both the row and the clear icon share this listener, and the view id decides between
            // delete and edit.
            if (view.getId() == R.id.imgClear) {
                try {
                    int position = (int) view.getTag();
                    Dao<IpsApontamentoTerceiro, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamentoTerceiro.class);
                    // The database row is deleted before the list entry is removed. If the delete
                    // throws, the list is left unchanged and the failure is only logged.
                    dao.delete(itens.get(position));
                    itens.remove(position);
                    notifyDataSetChanged();
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
            } else if (view.getId() == R.id.llItem) {
                int position = (int) view.getTag();
                // Opens the count dialog for the tapped entry, and editar writes the change back
                // to the database.
                editar(itens.get(position));
            }
        }
    }

    public List<IpsApontamentoTerceiro> getItens() {
        // Returns the list the adapter holds, including any removals made by deletes.
        return itens;
    }

    public void setItens(List<IpsApontamentoTerceiro> itens) {
        // Replaces the list without notifying the adapter, so the caller decides when to refresh.
        this.itens = itens;
    }

}
