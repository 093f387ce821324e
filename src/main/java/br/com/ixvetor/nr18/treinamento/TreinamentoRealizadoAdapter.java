/*
 * Shows a list of training-record and worker pairs in a RecyclerView, one card per item, and
 * passes the training of a tapped card to a callback. onCreateViewHolder inflates the item layout,
 * and each ViewHolder registers the adapter itself as the click listener for the card root.
 * onBindViewHolder fills the card and stores the row position in the root's tag so onClick can map
 * a tap back to its item. The listarPorTrabalhador flag switches rows between naming the worker
 * and counting workers. setItens and setListarPorTrabalhador only replace fields and never notify
 * the RecyclerView, so the caller must trigger a refresh afterwards.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.MascaraHoraMinuto;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class TreinamentoRealizadoAdapter extends RecyclerView.Adapter<TreinamentoRealizadoAdapter.ViewHolder> implements View.OnClickListener {
    private final OnItemClickListener listener;
    private Activity activity;
    /**
     * Starts empty; setItens may store null, in which case getItemCount puts back an empty list.
     */
    private List<TreinamentoRealizadoTrabalhador> itens = new ArrayList<>();
    /**
     * When true, each row puts the worker's name in the description and hides the worker count.
     */
    private boolean listarPorTrabalhador;

    public TreinamentoRealizadoAdapter(Activity activity, OnItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Replacing null here keeps later itens.get calls from failing after setItens(null).
        if (itens == null)
            itens = new ArrayList<>();
        return itens.size();
    }

    @Override
    public void onClick(View view) {
        // Only the card root carries this listener, and its tag holds the position from the last
        // bind, auto-boxed as an Integer.
        if (view.getId() == R.id.view) {
            int position = (int) view.getTag();
            // The callback gets the training record, not the training/worker pair.
            TreinamentoRealizado treinamentoRealizado = itens.get(position).getTreinamentoRealizado();
            listener.onItemClick(treinamentoRealizado);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TreinamentoRealizadoTrabalhador item = itens.get(position);
        TreinamentoRealizado treinamentoRealizado = item.getTreinamentoRealizado();

        // The worker is looked up by id on every bind; a null result is handled below by showing
        // no name.
        Trabalhador trabalhador = new TrabalhadorService().findWithFields(item.getTrabalhador().getId());

        holder.view.setTag(position);
        // Example: sigla "NR35", a worker name and description "Trabalho em altura" give "NR35 -
        // <name>", a line break, then "Trabalho em altura"; an empty sigla drops the "NR35 - "
        // prefix.
        if (listarPorTrabalhador) {
            holder.tvDescricao.setText(String.format("%s%s\n%s",
                    Strings.isNullOrEmpty(treinamentoRealizado.getSigla()) ? "" : treinamentoRealizado.getSigla() + " - ",
                    trabalhador != null && !Strings.isNullOrEmpty(trabalhador.getNome()) ? trabalhador.getNome() : "",
                    treinamentoRealizado.getDescricao()));
        } else {
            // Same prefix rule without the name: "NR35 - Trabalho em altura", or only the
            // description when sigla is null or empty.
            holder.tvDescricao.setText(String.format("%s%s",
                    !Strings.isNullOrEmpty(treinamentoRealizado.getSigla()) ? treinamentoRealizado.getSigla() + " - " : "",
                    treinamentoRealizado.getDescricao()));
        }

        // Every optional field sets its visibility in both branches, because holders are reused
        // and would otherwise keep the previous row's state.
        if (treinamentoRealizado.getModalidade() == null) {
            holder.tvModalidade.setVisibility(View.GONE);
        } else {
            holder.tvModalidade.setVisibility(View.VISIBLE);
            holder.tvModalidade.setText(activity.getString(R.string.modalidade_variavel, TreinamentoModalidade.get(treinamentoRealizado.getModalidade()).getDescricao()));
        }

        if (treinamentoRealizado.getTreinamentoCodigo() == null) {
            holder.tvCodigo.setVisibility(View.GONE);
        } else {
            holder.tvCodigo.setVisibility(View.VISIBLE);
            holder.tvCodigo.setText(String.format("%s - %s", treinamentoRealizado.getTreinamentoCodigo().getCodigo(), treinamentoRealizado.getTreinamentoCodigo().getDescricao()));
        }

        // Cleared first so a reused holder does not keep an old status; any value other than the
        // three cases leaves it blank.
        holder.tvSituacao.setText("");
        if (treinamentoRealizado.getSituacao() != null) {
            switch (treinamentoRealizado.getSituacao()) {
                case "concluido":
                    holder.tvSituacao.setText(activity.getString(R.string.situacao_variavel, activity.getString(R.string.concluido)));
                    break;
                case "em_andamento":
                    holder.tvSituacao.setText(activity.getString(R.string.situacao_variavel, activity.getString(R.string.em_andamento)));
                    break;
                case "programado":
                    holder.tvSituacao.setText(activity.getString(R.string.situacao_variavel, activity.getString(R.string.programado)));
                    break;
            }
        }

        // The hour count is formatted through MascaraHoraMinuto before being placed in the
        // workload string.
        if (treinamentoRealizado.getDuracaoHoras() == null) {
            holder.tvDuracaoHoras.setVisibility(View.GONE);
        } else {
            holder.tvDuracaoHoras.setVisibility(View.VISIBLE);
            holder.tvDuracaoHoras.setText(activity.getString(R.string.carga_horaria_variavel, MascaraHoraMinuto.format(treinamentoRealizado.getDuracaoHoras())));
        }
        if (treinamentoRealizado.getModalidade() == null) {
            holder.tvModalidade.setVisibility(View.GONE);
        } else {
            holder.tvModalidade.setVisibility(View.VISIBLE);
            holder.tvModalidade.setText(activity.getString(R.string.modalidade_variavel, TreinamentoModalidade.get(treinamentoRealizado.getModalidade()).getDescricao()));
        }

        // The start date is formatted with the shared SDF_DATA_BR pattern from DatePickerEditText.
        if (treinamentoRealizado.getDataInicio() == null) {
            holder.tvDataInicio.setVisibility(View.GONE);
        } else {
            holder.tvDataInicio.setVisibility(View.VISIBLE);
            holder.tvDataInicio.setText(activity.getString(R.string.label_data_inicio_com_variavel, DatePickerEditText.SDF_DATA_BR.format(treinamentoRealizado.getDataInicio())));
        }

        // In per-worker mode the name is already in the description, so the count is hidden.
        if (listarPorTrabalhador) {
            holder.tvTrabalhadores.setVisibility(View.GONE);
        } else {
            holder.tvTrabalhadores.setVisibility(View.VISIBLE);
            // A null worker list shows "0"; otherwise only active workers are counted.
            holder.tvTrabalhadores.setText(activity.getString(R.string.trabalhador_variavel, treinamentoRealizado.getTrabalhadores() == null ? "0" : String.valueOf(treinamentoRealizado.getTrabalhadoresAtivos().size())));
        }

        // Same rule for instructors: "0" when the list is null, else the number of active ones.
        holder.tvInstrutores.setText(activity.getString(R.string.instrutor_variavel, treinamentoRealizado.getInstrutores() == null ? "0" : String.valueOf(treinamentoRealizado.getInstrutoresAtivos().size())));

        // The not-synchronized icon appears only for records not yet exported.
        holder.ivNaoSincronizado.setVisibility(treinamentoRealizado.isExportado() ? View.GONE : View.VISIBLE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only for layout parameters.
        View v = LayoutInflater.from(activity)
                .inflate(R.layout.treinamento_realizado_item, parent, false);
        return new ViewHolder(v);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout view;
        final TextView tvDescricao;
        final TextView tvCodigo;
        final TextView tvSituacao;
        final TextView tvDuracaoHoras;
        final TextView tvModalidade;
        final TextView tvDataInicio;
        final TextView tvTrabalhadores;
        final TextView tvInstrutores;
        final ImageView ivNaoSincronizado;

        public ViewHolder(View view) {
            super(view);
            // The layout root must be a LinearLayout or this cast throws.
            this.view = (LinearLayout) view;
            // All rows share the adapter as their single click listener.
            this.view.setOnClickListener(TreinamentoRealizadoAdapter.this);
            this.tvDescricao = (TextView) view.findViewById(R.id.tvDescricao);
            this.tvCodigo = (TextView) view.findViewById(R.id.tvCodigo);
            this.tvSituacao = (TextView) view.findViewById(R.id.tvSituacao);
            this.tvDuracaoHoras = (TextView) view.findViewById(R.id.tvDuracaoHoras);
            this.tvModalidade = (TextView) view.findViewById(R.id.tvModalidade);
            this.tvDataInicio = (TextView) view.findViewById(R.id.tvDataInicio);
            this.tvTrabalhadores = (TextView) view.findViewById(R.id.tvTrabalhadores);
            this.tvInstrutores = (TextView) view.findViewById(R.id.tvInstrutores);
            this.ivNaoSincronizado = (ImageView) view.findViewById(R.id.ivNaoSincronizado);
        }
    }

    /**
     * Returns the adapter's own list, so changes to it show up after the next bind.
     */
    public List<TreinamentoRealizadoTrabalhador> getItens() {
        return itens;
    }

    public boolean isListarPorTrabalhador() {
        return listarPorTrabalhador;
    }

    /**
     * Stored as given; the list may be null and is not copied here.
     */
    public void setItens(List<TreinamentoRealizadoTrabalhador> itens) {
        this.itens = itens;
    }

    public void setListarPorTrabalhador(boolean listarPorTrabalhador) {
        this.listarPorTrabalhador = listarPorTrabalhador;
    }

    /**
     * Implemented by the screen that owns the list to react to a tapped training.
     */
    public interface OnItemClickListener {
    	void onItemClick(TreinamentoRealizado treinamentoRealizado);
	}
}
