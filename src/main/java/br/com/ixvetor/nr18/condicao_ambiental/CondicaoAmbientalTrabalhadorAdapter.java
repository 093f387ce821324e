/*
 * Lists the workers linked to an environmental condition, one row per link, showing each worker's
 * name and project occupation. The host supplies the list through setItens, and each view holder
 * reads that shared list through the enclosing adapter. Tapping the remove icon asks for
 * confirmation, then deletes the link from the database and from the list. Tapping the row checks
 * the edit permission and opens the worker form for a result.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CondicaoAmbientalTrabalhadorAdapter extends RecyclerView.Adapter<CondicaoAmbientalTrabalhadorAdapter.ViewHolder> {

    private Activity activity;
    /**
     * Package-visible so the view holders and the dialog listener can read and remove entries; it
     * stays null until setItens or the first getItemCount.
     */
    List<CondicaoAmbientalTrabalhador> itens;

    public CondicaoAmbientalTrabalhadorAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list is reported as empty, so the count is 0 before setItens and
        // onBindViewHolder, called only for positions below this count, never reads a null list.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    /**
     * The row and the remove icon both store the adapter position as their tag, and onClick reads
     * it back to find the item. A row with no worker has its text views cleared and returns early.
     */
    @Override
    public void onBindViewHolder(final CondicaoAmbientalTrabalhadorAdapter.ViewHolder holder, int posicao) {
        holder.llLista.setTag(posicao);
        holder.imgRemover.setTag(posicao);

        if (itens.get(posicao).getTrabalhador() == null) {
            holder.tvDescricao.setText("");
            holder.tvDetalhe.setVisibility(View.GONE);
            return;
        }
        holder.tvDescricao.setText(itens.get(posicao).getTrabalhador().getNome());

        // The else branch must set VISIBLE again because a recycled holder may still carry GONE
        // from an earlier row.
        if (itens.get(posicao).getTrabalhador().getOcupacaoProjeto() == null) {
            holder.tvDetalhe.setVisibility(View.GONE);
        } else {
            holder.tvDetalhe.setVisibility(View.VISIBLE);
            holder.tvDetalhe.setText(itens.get(posicao).getTrabalhador().getOcupacaoProjeto().getDescricao());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe_excluir, viewGroup, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout llLista;
        TextView tvDescricao;
        TextView tvDetalhe;
        ImageView imgRemover;

        public ViewHolder(View view) {
            super(view);
            llLista = (LinearLayout) view;
            llLista.setOnClickListener(this);
            tvDescricao = (TextView) view.findViewById(R.id.tvDescricao);
            tvDetalhe = (TextView) view.findViewById(R.id.tvDetalhe);
            imgRemover = (ImageView) view.findViewById(R.id.imgRemover);
            imgRemover.setOnClickListener(this);
        }

        /**
         * Deletes the link through a DAO created on each call, removes the same object from the
         * shared list by equals, and redraws all rows so the position tags are renumbered. If the
         * delete throws SQLException, the list is left unchanged and the error is only logged.
         */
        private void excluir(CondicaoAmbientalTrabalhador condicaoAmbientalTrabalhador) {
            try {
                Dao<CondicaoAmbientalTrabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalTrabalhador.class);
                dao.delete(condicaoAmbientalTrabalhador);
                getAdapter().itens.remove(condicaoAmbientalTrabalhador);
                getAdapter().notifyDataSetChanged();
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }

        /**
         * The position is captured when the dialog opens and is resolved to an item only when Yes
         * is pressed; No has no listener and just closes the dialog.
         */
        private void solicitarExcluir(final int posicao) {
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirmacao_exclusao)
                    .setMessage("Tem certeza que deseja excluir este registro?")
                    .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            excluir(getAdapter().itens.get(posicao));
                        }

                    })
                    .setNegativeButton(R.string.nao, null)
                    .show();
        }

        @Override
        public void onClick(View v) {
            // Both clickable views share this listener and are told apart by view id, each
            // carrying its position in its tag. Removal asks for no permission, while opening a
            // worker needs TRABALHADOR_ALTERAR and stops when that check fails.
            if (v.getId() == R.id.imgRemover) {
                int posicao = (int) v.getTag();
                solicitarExcluir(posicao);
            } else if (v.getId() == R.id.llLista) {
                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, Permissao.TRABALHADOR_ALTERAR)) {
                    return;
                }
                int posicao = (int) v.getTag();
                Intent intent = new Intent(activity, CadastroFuncionarioActivity.class);
                // The worker form gets the host activity's intent action, and its result goes to
                // the host activity under REQUEST_CODE_CADASTRO_TRABALHADOR.
                intent.setAction(activity.getIntent().getAction());
                Trabalhador trabalhador = itens.get(posicao).getTrabalhador();
                // A row bound without a worker shows a message instead of opening the form.
                if (trabalhador == null) {
                    Funcoes.mostrarMensagem(activity, "Registro não encontrado. Tente novamente");
                    return;
                }
                intent.putExtra("id_funcionario", Funcoes.getStringUUID(trabalhador.getId()));
                activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_TRABALHADOR);
            }
        }

        final CondicaoAmbientalTrabalhadorAdapter getAdapter() {
            return CondicaoAmbientalTrabalhadorAdapter.this;
        }
    }

    public List<CondicaoAmbientalTrabalhador> getItens() {
        return itens;
    }

    /**
     * Keeps the caller's list itself, so removals in excluir change that same list; the caller
     * must call notifyDataSetChanged after setting it.
     */
    public void setItens(List<CondicaoAmbientalTrabalhador> itens) {
        this.itens = itens;
    }
}
