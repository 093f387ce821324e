/*
 * RecyclerView adapter that shows each occupation's code and description. When a row is tapped, it
 * hides the keyboard and finishes the host activity with RESULT_OK and the occupation's id under
 * "idPesquisa". The row's position is saved as its tag at bind time and read back in onClick to
 * pick the item from the current list.
 */
package br.com.ixvetor.onsafety.cbo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.onsafety.cbo.bean.Ocupacao;

import java.util.ArrayList;
import java.util.List;

public class OcupacaoAdapter extends RecyclerView.Adapter<OcupacaoAdapter.OcupacaoViewHolder> implements View.OnClickListener {

	private List<Ocupacao> ocupacoes;
	private Activity activity;

	public OcupacaoAdapter(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getItemCount() {
		// A null list, as before setOcupacoes is called, is replaced by an empty one, so the count
		// is 0 rather than an exception.
		if (ocupacoes == null){
			ocupacoes = new ArrayList<Ocupacao>();
		}
		return ocupacoes.size();
	}

	@Override
	public void onClick(View v) {
		// Reacts only when the clicked view's id is rlLista, so the row root in item_ocupacao must
		// carry that id.
		if (v.getId() == R.id.rlLista){
			InputMethodManager imm = (InputMethodManager) Moblean.getContext().
					getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			Intent result = new Intent();
			// The tag is the Integer position set in onBindViewHolder; for example, tag 3 selects
			// the fourth occupation in the current list.
			int index = Integer.parseInt(v.getTag().toString());
			result.putExtra("idPesquisa", ocupacoes.get(index).getId());
			activity.setResult(Activity.RESULT_OK, result);
			activity.finish();
		}
	}

	@Override
	public void onBindViewHolder(OcupacaoViewHolder viewHolder, int index) {
		Ocupacao ocupacao = ocupacoes.get(index);
		
		viewHolder.itemLayout.setTag(Integer.valueOf(index));
		viewHolder.itemLayout.setOnClickListener(this);
		viewHolder.codigoText.setText(ocupacao.getCodigo());
		viewHolder.descricaoText.setText(ocupacao.getDescricao());
	}

	@Override
	public OcupacaoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity)
				.inflate(R.layout.item_ocupacao, parent, false);
		OcupacaoViewHolder viewHolder = new OcupacaoViewHolder(view);
		return viewHolder;
	}

	class OcupacaoViewHolder extends RecyclerView.ViewHolder {
		
		LinearLayout itemLayout;
		TextView codigoText;
		TextView descricaoText;
		
		public OcupacaoViewHolder(View itemView) {
			super(itemView);
			// The cast requires the root view of item_ocupacao to be a LinearLayout.
			itemLayout = (LinearLayout) itemView;
			codigoText = (TextView) itemView.findViewById(R.id.tvCodigo);
			descricaoText = (TextView) itemView.findViewById(R.id.tvDescricao);
		}
	}

	public void setOcupacoes(List<Ocupacao> ocupacoes) {
		this.ocupacoes = ocupacoes;
	}

}
