/*
 * Renders a list of Acao as item_acao cards in a RecyclerView. Each ViewHolder registers the
 * adapter itself as its click listener, and onBindViewHolder stores the item position in the root
 * view's tag, so onClick can look up the item and pass it to the OnItemClickListener. Binding
 * fills the text fields, hides the optional lines when their data is missing, picks the status
 * colour and weight, sizes the severity bar from the product of the three severity factors, and
 * shows an icon for actions not yet exported. setItens only swaps the list, so the caller must
 * trigger a refresh.
 */
package br.com.ixvetor.nr18.acao;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.components.DatePickerEditText;

import java.util.ArrayList;
import java.util.List;

public class AcaoAdapter extends RecyclerView.Adapter<AcaoAdapter.ViewHolder> implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(Acao item);
    }

    @Override
    public int getItemCount() {
        // Replaces a null list with an empty one, so the count is 0 before setItens and itens is
        // non-null afterwards.
        if (itens == null) {
            itens = new ArrayList<Acao>();
        }
        return itens.size();
    }

    @Override
    public void onClick(View v) {
        // The tag holds the position from the last bind of this view; only the card root
        // (R.id.view) carries it.
        if (v.getId() == R.id.view) {
            final int position = (Integer) v.getTag();
            Acao acao = itens.get(position);
            listener.onItemClick(acao);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Acao acao = itens.get(position);

        // configura a posição para que saiba qual item clicado
        holder.view.setTag(position);

        holder.tvOque.setText(acao.getOque());
        holder.tvObservacao.setText(acao.getObservacaoProblema());
        holder.tvOnde.setText(activity.getResources().getString(R.string.local_variavel, acao.getOnde()));

        if (acao.getDataQuando() != null) {
            holder.tvQuando.setVisibility(View.VISIBLE);
            holder.tvQuando.setText(activity.getResources().getString(R.string.prazo_variavel, DatePickerEditText.SDF_DATA_BR.format(acao.getDataQuando())));
        } else {
            holder.tvQuando.setVisibility(View.GONE);
        }
        if (acao.getUsuarioQuem() != null) {
            holder.tvQuem.setVisibility(View.VISIBLE);
            holder.tvQuem.setText(activity.getResources().getString(R.string.responsavel_variavel, acao.getUsuarioQuem().getNome()));
        } else {
            holder.tvQuem.setVisibility(View.GONE);
        }

        // Lowercasing lets server values in any case match the constants; a null status shows as
        // an empty text and takes the orange branch below.
        String status = "";
        if (acao.getStatus() != null) {
            status = acao.getStatus().toLowerCase();
        }
        holder.tvStatus.setText(activity.getResources().getString(R.string.situacao_variavel, status));
        int cor;
        // nova is light blue, concluida dark green and executando dark yellow, while impedida and
        // any unknown value both fall through to orange.
        if (Acao.STATUS_NOVA.equals(status)) {
            cor = R.color.azul_claro;
        } else if (Acao.STATUS_CONCLUIDA.equals(status)) {
            cor = R.color.verde_onsafety_escuro;
        } else if (Acao.STATUS_EXECUTANDO.equals(status)) {
            cor = R.color.amarelo_ixvetor_escuro;
        } else {
            cor = R.color.laranja;
        }
        int tipoFonte;
        // Concluded and impeded actions, the two non-running states, are drawn in bold.
        if (Acao.STATUS_CONCLUIDA.equals(status) || Acao.STATUS_IMPEDIDA.equals(status)) {
            tipoFonte = Typeface.BOLD;
        } else {
            tipoFonte = Typeface.NORMAL;
        }
        holder.tvStatus.setTextColor(ContextCompat.getColor(activity, cor));
        holder.tvStatus.setTypeface(null, tipoFonte);

        // Visibility depends on idOrigem, but the text shown is origem, which may be null even
        // when idOrigem is set.
        if (acao.getIdOrigem() != null) {
            holder.tvOrigem.setText(activity.getResources().getString(R.string.origem_variavel, acao.getOrigem()));
            holder.tvOrigem.setVisibility(View.VISIBLE);
        } else {
            holder.tvOrigem.setVisibility(View.GONE);
        }

        // Product of control, impact and probability, used as layout weight divided by 64: for
        // example 2*3*2 = 12 gives weight 0.1875, and a product of 64 gives weight 1.
        float pesoSeveridade = acao.getSeveridadeControle() * acao.getSeveridadeImpacto() * acao.getSeveridadeProbabilidade();

        if (pesoSeveridade > 0) {
            holder.llSeveridade.setVisibility(View.VISIBLE);
            holder.ivSeveridade.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, pesoSeveridade / 64f));
        } else {
            holder.llSeveridade.setVisibility(View.GONE);
        }

        holder.ivNaoSincronizado.setVisibility(acao.isExportado() ? View.GONE : View.VISIBLE);
    }

    @Override
    public AcaoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so the root's layout params are applied.
        View v = LayoutInflater.from(activity).inflate(R.layout.item_acao, parent, false);
        return new ViewHolder(v);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout view;
        final TextView tvOque;
        final TextView tvObservacao;
        final TextView tvOnde;
        final TextView tvQuando;
        final TextView tvQuem;
        final TextView tvStatus;
        final TextView tvOrigem;
        final LinearLayout llSeveridade;
        final ImageView ivSeveridade;
        ImageView ivNaoSincronizado;

        public ViewHolder(View itemView) {
            super(itemView);
            // The item_acao root must be a LinearLayout, or this cast throws; it is also the view
            // whose id onClick checks.
            view = (LinearLayout) itemView;
            view.setOnClickListener(AcaoAdapter.this);
            tvOque = itemView.findViewById(R.id.tvOque);
            tvObservacao = itemView.findViewById(R.id.tvObservacao);
            tvOnde = itemView.findViewById(R.id.tvOnde);
            tvQuando = itemView.findViewById(R.id.tvQuando);
            tvQuem = itemView.findViewById(R.id.tvQuem);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvOrigem = itemView.findViewById(R.id.tvOrigem);
            llSeveridade = itemView.findViewById(R.id.llSeveridade);
            ivSeveridade = itemView.findViewById(R.id.ivSeveridade);

            ivNaoSincronizado = itemView.findViewById(R.id.ivNaoSincronizado);
        }
    }

    private Activity activity;
    private List<Acao> itens;
    private final OnItemClickListener listener;

    public AcaoAdapter(Activity activity, OnItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must do so after replacing the list.
     */
    public void setItens(List<Acao> itens) {
        this.itens = itens;
    }
}
