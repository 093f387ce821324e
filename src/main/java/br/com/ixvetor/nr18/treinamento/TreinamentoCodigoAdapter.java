/*
 * Binds the list of training codes to rows of item_descricao_detalhe and reports a tapped row's
 * record to the listener given at construction. The adapter itself is the click listener of every
 * row: onBindViewHolder stores the position in the row's tag, and onClick reads it back to pick
 * the record from itens. setItens must be followed by a notify call, as the hosting activity does,
 * for the rows to refresh.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A classe TreinamentoCodigoAdapter realiza o ‘bind’ dos views utilizados a mostrar a lista de Códigos de Treinamento na pesquisa.
 */
public class TreinamentoCodigoAdapter extends RecyclerView.Adapter<TreinamentoCodigoAdapter.ViewHolder> implements View.OnClickListener {

	private List<TreinamentoCodigo> itens;
	private Activity activity;

	private final OnItemClickListener listener;

	public TreinamentoCodigoAdapter(Activity activity, OnItemClickListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// Lazily creates an empty list so the RecyclerView sees zero rows before setItens is
		// called, instead of failing on null.
		if(itens == null) {
			itens = new ArrayList<>();
		}
		return itens.size();
	}

	@Override
	public void onClick(View v) {
		// Only clicks whose view has the rlLista id are forwarded, so the inflated row root must
		// carry that id.
		if(v.getId() == R.id.rlLista) {
			int position = (Integer) v.getTag();
			TreinamentoCodigo treinamentoCodigo= itens.get(position);
			listener.onItemClick(treinamentoCodigo);
		}
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int i) {
		TreinamentoCodigo treinamentoCodigo = itens.get(i);

		holder.view.setTag(i);
		// Joins code and description; for example, code 12 with description X becomes "12 - X".
		holder.tvDescricao.setText(String.format("%s - %s", treinamentoCodigo.getCodigo(), treinamentoCodigo.getDescricao()));
		holder.tvDetalhe.setText(String.format("Grupo: %s", treinamentoCodigo.getGrupo()));
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View view = layoutInflater.inflate(R.layout.item_descricao_detalhe, viewGroup, false);
		return new ViewHolder(view);
	}

	public void setItens(List<TreinamentoCodigo> itens) {
		this.itens = itens;
	}

	public interface OnItemClickListener {
		void onItemClick(TreinamentoCodigo treinamentoCodigo);
	}

	class ViewHolder extends RecyclerView.ViewHolder {

		final LinearLayout view;
		final TextView tvDescricao, tvDetalhe;

		public ViewHolder(View view) {
			super(view);
			// The cast requires the root of item_descricao_detalhe to be a LinearLayout.
			this.view = (LinearLayout) view;
			this.view.setOnClickListener(TreinamentoCodigoAdapter.this);

			tvDescricao = view.findViewById(R.id.tvDescricao);
			tvDetalhe = view.findViewById(R.id.tvDetalhe);
		}
	}
}
