/*
 * RecyclerView adapter that lists Treinamento records, showing description, modality, code and
 * duration, and hiding each optional line whose value is null. The adapter itself is the click
 * listener for every row and every edit icon. Each bind stores the item position as a tag on both
 * views, and onClick reads it back to find the record. A row tap goes to the OnItemClickListener.
 * The edit icon first checks a permission chosen by typeDds, then opens
 * TreinamentoCadastroActivity for a result. setItens only swaps the list, so redrawing is left to
 * the caller.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.MascaraHoraMinuto;

import java.util.ArrayList;
import java.util.List;

public class TreinamentoAdapter extends RecyclerView.Adapter<TreinamentoAdapter.ViewHolder>
        implements View.OnClickListener {

    /**
     * Used to resolve strings, inflate rows and start the edit screen, so the result returns to
     * this activity.
     */
    private Activity activity;
    /**
     * Null until setItens; getItemCount replaces null with an empty list so the first layout pass
     * shows nothing instead of failing.
     */
    private List<Treinamento> itens;
    private final OnItemClickListener listener;
    /**
     * Chooses which permission guards the edit icon: the DDS model permission when true, the
     * training model permission otherwise.
     */
    private boolean typeDds;

    public TreinamentoAdapter(final Activity activity, final OnItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (this.itens == null) {
            this.itens = new ArrayList<>();
        }

        return this.itens.size();
    }

    public boolean isTypeDds() {
        return typeDds;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        Treinamento treinamento = this.itens.get(position);

        // Holders are recycled, so the tags are rewritten on every bind; onClick then resolves the
        // item shown now, not the one first bound to the holder.
        viewHolder.view.setTag(position);
        viewHolder.imgEditar.setTag(position);

        viewHolder.tvDescricao.setText(treinamento.getDescricao());

        if (treinamento.getModalidade() != null) {
            viewHolder.tvModalidade.setVisibility(View.VISIBLE);
            // The stored integer modality is mapped through TreinamentoModalidade.get to get its
            // display text.
            viewHolder.tvModalidade.setText(activity.getString(R.string.modalidade_variavel,
                    TreinamentoModalidade.get(treinamento.getModalidade()).getDescricao()));
        } else {
            viewHolder.tvModalidade.setVisibility(View.GONE);
        }

        if (treinamento.getTreinamentoCodigo() != null) {
            viewHolder.tvCodigo.setVisibility(View.VISIBLE);
            // Shows "code - description", e.g. code 12 with description X displays "12 - X".
            viewHolder.tvCodigo.setText(String.format("%s - %s", treinamento.getTreinamentoCodigo().getCodigo(), treinamento.getTreinamentoCodigo().getDescricao()));
        } else {
            viewHolder.tvCodigo.setVisibility(View.GONE);
        }

        if (treinamento.getDuracaoHoras() != null) {
            viewHolder.tvDuracaoHoras.setVisibility(View.VISIBLE);
            // Duration is a Double of hours, formatted by MascaraHoraMinuto before it goes into
            // the string template.
            viewHolder.tvDuracaoHoras.setText(activity.getString(R.string.carga_horaria_variavel,
                    MascaraHoraMinuto.format(treinamento.getDuracaoHoras())));
        } else {
            viewHolder.tvDuracaoHoras.setVisibility(View.GONE);
        }

        if (treinamento.getModalidade() != null) {
            viewHolder.tvModalidade.setVisibility(View.VISIBLE);
            viewHolder.tvModalidade.setText(activity.getString(R.string.modalidade_variavel,
                    TreinamentoModalidade.get(treinamento.getModalidade()).getDescricao()));
        } else {
            viewHolder.tvModalidade.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.treinamento_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onClick(final View v) {
        // Works only for views tagged in onBindViewHolder; both clickable views get an Integer tag
        // there.
        int position = (Integer) v.getTag();
        Treinamento treinamento = this.itens.get(position);

        if (v.getId() == R.id.view) {
            listener.onItemClick(treinamento);
        } else if (v.getId() == R.id.imgEditar) {
            // When the permission is missing, verificarPermissaoComAlerta is called with the
            // activity and returns false, and no screen opens.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(activity, isTypeDds() ? Permissao.DDS_MODEL_MAINTENANCE : Permissao.TREINAMENTO_MODELO)) {
                return;
            }

            Intent intent = new Intent(activity, TreinamentoCadastroActivity.class);
            // The edit screen looks for the "id" extra and loads the record with that UUID.
            intent.putExtra("id", Funcoes.getStringUUID(treinamento.getId()));
            // Passes the action on so the edit screen can tell a DDS list ("action_dds") from a
            // training list.
            intent.setAction(activity.getIntent().getAction());
            // The result comes back to the hosting activity under
            // REQUEST_CODE_CADASTRO_TREINAMENTO.
            activity.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_TREINAMENTO);
        }
    }

    public void setItens(List<Treinamento> itens) {
        this.itens = itens;
    }

    public void setTypeDds(boolean typeDds) {
        this.typeDds = typeDds;
    }

    public interface OnItemClickListener {
        void onItemClick(Treinamento treinamento);
    }

    /**
     * Inner, not static, so it can register the enclosing adapter as the click listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout view;
        final TextView tvDescricao;
        final TextView tvCodigo;
        final TextView tvDuracaoHoras;
        final TextView tvModalidade;
        final ImageView imgEditar;

        public ViewHolder(View itemView) {
            super(itemView);
            // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
            view = (LinearLayout) itemView;
            view.setOnClickListener(TreinamentoAdapter.this);

            tvDescricao = itemView.findViewById(R.id.tvDescricao);
            tvCodigo = itemView.findViewById(R.id.tvCodigo);
            tvDuracaoHoras = itemView.findViewById(R.id.tvDuracaoHoras);
            tvModalidade = itemView.findViewById(R.id.tvModalidade);
            imgEditar = itemView.findViewById(R.id.imgEditar);
            imgEditar.setOnClickListener(TreinamentoAdapter.this);
        }

    }

}
