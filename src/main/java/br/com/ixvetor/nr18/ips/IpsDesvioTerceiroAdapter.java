/*
 * Lists the third parties tied to a deviation in a RecyclerView, each row showing the name with
 * the involved count in parentheses. Tapping a row opens a dialog that edits the count, and the
 * clear icon deletes the record. Both paths write through an ORMLite DAO before refreshing the
 * list. The item list comes from setItens and is shared by reference with the caller.
 * onBindViewHolder stores each row's position as a view tag, and the ViewHolder click handler
 * reads that tag to find the item.
 */
package br.com.ixvetor.nr18.ips;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

@SuppressWarnings("deprecation")
public class IpsDesvioTerceiroAdapter extends RecyclerView.Adapter<IpsDesvioTerceiroAdapter.ViewHolder> {
    private Activity activity;
    /**
     * Shared with whoever called setItens, so removals in onClick also change the caller's list;
     * getItemCount swaps a null for an empty list.
     */
    private List<IpsDesvioTerceiro> itens;

    public IpsDesvioTerceiroAdapter(Activity activity) {
        this.activity = activity;
    }

    public void editar(IpsDesvioTerceiro terceiro) {
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(activity).inflate(R.layout.ips_terceiro_cadastro_dialog, null);
        TextInputLayout til = view.findViewById(R.id.tilQuantidade);
        til.setHint(activity.getString(R.string.quantidade_envolvidos));
        TextInputEditText txtQuantidade = view.findViewById(R.id.txtQuantidade);
        txtQuantidade.setText(String.format("%s", terceiro.getQtdeTerceirosEnvolvidos()));
        // Selects the whole current value so that typing replaces it instead of appending to it.
        txtQuantidade.setSelection(0, txtQuantidade.getText().length());

        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle(terceiro.getTerceiro().getNome())
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancelar, null)
                .create();

        // O listener do botão é trocado para que o diálogo só feche quando a quantidade for válida
        alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (txtQuantidade.getText().toString().isEmpty()) {
                Funcoes.mostrarMensagem(activity, "Digite uma quantidade antes de salvar");
            } else {
                // When called from a row click, terceiro is the list's own object, so
                // notifyDataSetChanged shows the new count once the update has run.
                terceiro.setQtdeTerceirosEnvolvidos(Integer.parseInt(txtQuantidade.getText().toString()));
                try {
                    Dao<IpsDesvioTerceiro, UUID> daoIpsDesvioTerceiro = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvioTerceiro.class);
                    daoIpsDesvioTerceiro.update(terceiro);
                    notifyDataSetChanged();
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }

                // Runs whether or not the update succeeded, so a database error closes the dialog
                // with only a log entry.
                alertDialog.dismiss();
            }
        }));
        // The window can be null, hence the guard; forcing the soft input visible opens the
        // keyboard on the quantity field straight away.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        alertDialog.show();
    }

    @Override
    public int getItemCount() {
        // Lazily replaces a null list so the adapter can be attached before setItens is called.
        if (itens == null)
            itens = new ArrayList<>();
        return itens.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        IpsDesvioTerceiro item = itens.get(position);
        holder.tvNome.setText(String.format("%s (%s)", item.getTerceiro().getNome(), item.getQtdeTerceirosEnvolvidos().toString()));
        // The position at bind time is kept on both clickable views; notifyDataSetChanged after a
        // removal rebinds every row, so the tags stay in step with the list.
        holder.imgClear.setTag(position);
        holder.llItem.setTag(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_nome_excluir, parent, false);
        return new ViewHolder(view);
    }

    public List<IpsDesvioTerceiro> getItens() {
        return itens;
    }

    public void setItens(List<IpsDesvioTerceiro> itens) {
        this.itens = itens;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout llItem;
        ImageView imgClear;
        TextView tvNome;

        public ViewHolder(View itemView) {
            super(itemView);
            // The root of item_nome_excluir must be a LinearLayout for this cast, and it must
            // carry the id llItem for the edit branch in onClick to match.
            llItem = (LinearLayout) itemView;
            llItem.setOnClickListener(this);
            tvNome = itemView.findViewById(R.id.tvNome);
            imgClear = itemView.findViewById(R.id.imgClear);
            imgClear.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgClear) {
                try {
                    int position = (Integer) view.getTag();
                    Dao<IpsDesvioTerceiro, UUID> daoIpsDesvioTerceiro = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvioTerceiro.class);
                    // The database row is deleted before the list entry; if the delete throws, the
                    // list and the screen stay unchanged.
                    daoIpsDesvioTerceiro.delete(itens.get(position));
                    itens.remove(position);
                    notifyDataSetChanged();
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
            } else  if (view.getId() == R.id.llItem) {
                int position = (Integer) view.getTag();
                // Editing reuses the dialog in editar with the list's own object.
                editar(itens.get(position));
            }
        }
    }
}
