/*
 * RecyclerView adapter that shows Terceiro rows and turns clicks into selection or editing. The
 * hosting activity supplies the list through setTerceiros and may pass the ids that are allowed to
 * be picked. Binding flags each entity as available or unavailable and stores the row position in
 * view tags. Clicks read that position back: a row click returns the chosen id through the
 * activity result, and the edit icon calls TerceiroSearchableActivity.alterar.
 */
package br.com.ixvetor.nr18.terceiro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Funcoes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TerceiroAdapter extends RecyclerView.Adapter<TerceiroAdapter.ViewHolder> {

	/**
	 * This list is shared with the activity, which appends to it directly through getTerceiros.
	 * Every change must be followed by a notify call.
	 */
	private List<Terceiro> terceiros;
	private Activity activity;
	/**
	 * When null, every row is selectable. When non-null, only ids contained in it are selectable.
	 */
	private List<UUID> idsHabilitadosIps;

	public TerceiroAdapter(Activity activity, List<UUID> idsHabilitados) {
		this.activity = activity;
		this.idsHabilitadosIps = idsHabilitados;
	}

	@Override
	public int getItemCount() {
		// Created lazily, so the count is 0 before setTerceiros is called and later getTerceiros
		// calls receive a list they can add to.
		if (terceiros == null) {
			terceiros = new ArrayList<>();
		}
		return terceiros.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		Terceiro terceiro = terceiros.get(position);

		// onClick parses this tag back into an index, so it has to be refreshed on every bind when
		// holders are recycled.
		viewHolder.rlLista.setTag(position);

		if (terceiro.getNumeroInscricao() != null && !terceiro.getNumeroInscricao().isEmpty()) {
			viewHolder.tvDetalhe.setVisibility(View.VISIBLE);
			viewHolder.tvDetalhe.setText(terceiro.getNumeroInscricao());
		} else {
			viewHolder.tvDetalhe.setVisibility(View.GONE);
		}

		// For example, with enabled ids {A}, an item with id B is drawn in light grey with an
		// "(indisponível)" suffix. If the item has no code, only the name is shown and the suffix
		// is not added.
		if (idsHabilitadosIps != null && !idsHabilitadosIps.contains(terceiro.getId())) {
			// The flag is written onto the entity itself so that the click handler can refuse the
			// selection later.
			terceiro.setIndisponivelIpsNaoObservado(true);
			viewHolder.tvDescricao.setTextColor(ContextCompat.getColor(activity, R.color.cinza_onsafety_claro));
			viewHolder.tvDescricao.setText(terceiro.getCodigo() != null
			                               ? String.format("%s - %s (indisponível)", terceiro.getCodigo().toString(), terceiro.getNome())
			                               : terceiro.getNome());
		} else {
			terceiro.setIndisponivelIpsNaoObservado(false);
			viewHolder.tvDescricao.setTextColor(ContextCompat.getColor(activity, R.color.preto));
			viewHolder.tvDescricao.setText(terceiro.getCodigo() != null
			                               ? String.format("%s - %s", terceiro.getCodigo().toString(), terceiro.getNome())
			                               : terceiro.getNome());
		}
		viewHolder.imgEditar.setTag(position);

	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(activity).inflate(R.layout.item_descricao_detalhe_editar, parent, false);
		return new ViewHolder(v);
	}

	public List<Terceiro> getTerceiros() {
		return terceiros;
	}

	public void setTerceiros(List<Terceiro> terceiros) {
		this.terceiros = terceiros;
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		LinearLayout rlLista;
		TextView tvDescricao;
		TextView tvDetalhe;
		ImageView imgEditar;

		public ViewHolder(View cellView) {
			super(cellView);
			rlLista = (LinearLayout) cellView;
			rlLista.setOnClickListener(this);
			tvDescricao = cellView.findViewById(R.id.tvDescricao);
			tvDetalhe = cellView.findViewById(R.id.tvDetalhe);
			imgEditar = cellView.findViewById(R.id.imgEditar);
			imgEditar.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.rlLista) {
				InputMethodManager imm = (InputMethodManager) Moblean.getContext()
				                                                     .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				Intent intent = new Intent();
				// The position comes from the tag set in onBindViewHolder.
				int posicao = Integer.parseInt(v.getTag().toString());
				Terceiro terceiro = terceiros.get(posicao);
				if (terceiro.isIndisponivelIpsNaoObservado()) {
					Funcoes.mostrarMensagem(activity,
					                        "Não é possível selecionar um terceiro que não está nos observados");
					return;
				}
				// The id is returned as a string under "idPesquisa" with RESULT_OK, and the
				// activity then closes.
				intent.putExtra("idPesquisa", Funcoes.getStringUUID(terceiro.getId()));
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			} else if (v.getId() == R.id.imgEditar) {
				int posicao = Integer.parseInt(v.getTag().toString());
				// The edit icon does nothing when the adapter is hosted by any other activity.
				if (activity instanceof TerceiroSearchableActivity) {
					((TerceiroSearchableActivity) activity).alterar(terceiros.get(posicao));
				}
			}

		}

	}

}
