package br.com.ixvetor.nr18.notificacao;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One adapter listens for clicks on every row; the row's position travels in the item view's tag.
 */
public class NotificacaoAdapter extends RecyclerView.Adapter<NotificacaoAdapter.NotificacaoViewHolder> implements View.OnClickListener {
    /**
     * Gives text like "05/03/24 14:07"; Locale.US keeps the digits ASCII.
     */
    private DateFormat DF = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
    private List<Notificacao> notificacoes = new ArrayList<>();
    private NotificacaoListagemFragment fragment;

    public NotificacaoAdapter(NotificacaoListagemFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // setNotificacoes may store null, which counts as an empty list here.
        if (this.notificacoes == null) {
            this.notificacoes = new ArrayList<>();
        }
        return this.notificacoes.size();
    }

    @Override
    public void onClick(View v) {
        // This is the position from the last bind, not a lookup of the current adapter position.
        Integer position = (Integer) v.getTag();
        Notificacao notificacao = this.notificacoes.get(position);

        // Clicks match only if the root of notificacao_item has the id llItem, because the
        // listener is set on the root view.
        if (v.getId() == R.id.llItem) {
            NotificacaoService.visualizarNotificacao(this.fragment.getActivity(), notificacao);
        }
    }

    @Override
    public void onBindViewHolder(NotificacaoViewHolder holder, final int position) {
        // Tag and listener are set on every bind because holders are recycled for other positions.
        holder.llItem.setTag(position);
        holder.llItem.setOnClickListener(this);

        Notificacao notificacao = this.notificacoes.get(position);

        holder.tvTituloNotificacao.setText(notificacao != null? notificacao.getTitulo(): "OnSafety");
        holder.tvDescricaoNotificacao.setText(notificacao != null? notificacao.getMensagemTexto(): "OnSafety Mensagem");

        // Typeface is set in both branches because a recycled holder may still be bold from an
        // unread item.
        if(notificacao.isLido()) {
            holder.tvTituloNotificacao.setTypeface(null, Typeface.NORMAL);
            holder.tvDescricaoNotificacao.setTypeface(null, Typeface.NORMAL);
            holder.tvData.setTypeface(null, Typeface.NORMAL);
        }
        else {
            holder.tvTituloNotificacao.setTypeface(null, Typeface.BOLD);
            holder.tvDescricaoNotificacao.setTypeface(null, Typeface.BOLD);
            holder.tvDescricaoNotificacao.setTextColor(ContextCompat.getColor(this.fragment.getActivity(), R.color.preto));
            holder.tvData.setTypeface(null, Typeface.BOLD);
        }

        holder.tvData.setText(DF.format(notificacao.getDataCadastro()));
    }

    @NonNull
    @Override
    public NotificacaoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.notificacao_item, parent, false);
        return new NotificacaoViewHolder(view);
    }

    public List<Notificacao> getNotificacoes() {
        return notificacoes;
    }

    public void setNotificacoes(List<Notificacao> notificacoes) {
        this.notificacoes = notificacoes;
    }


    public class NotificacaoViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout llItem;
        TextView tvTituloNotificacao;
        TextView tvDescricaoNotificacao;
        TextView tvData;

        public NotificacaoViewHolder(@NonNull View itemView) {
            super(itemView);

            // The root of notificacao_item must be a ConstraintLayout or this cast throws.
            this.llItem = (ConstraintLayout) itemView;

            this.tvTituloNotificacao = (TextView) itemView.findViewById(R.id.tvTituloNotificacao);
            this.tvDescricaoNotificacao = (TextView) itemView.findViewById(R.id.tvDescricaoNotificacao);
            this.tvData = (TextView) itemView.findViewById(R.id.tvDataNotificacao);
        }
    }
}
