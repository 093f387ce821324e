/*
 * Lists the IpsApontamento entries of the given fragment, one row per entry with its observed and
 * deviation counts. Each bind recomputes the counters through IpsService before formatting them. A
 * row tap opens that entry's form from the fragment for a result.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ips.IpsApontamento;
import br.com.ixvetor.nr18.ips.IpsApontamentoCadastroActivity;
import br.com.ixvetor.nr18.ips.IpsService;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class IpsApontamentoAdapter extends RecyclerView.Adapter<IpsApontamentoAdapter.ViewHolder> {

    private Fragment fragment;
    private List<IpsApontamento> itens;

    public IpsApontamentoAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // As in CondicaoAmbientalTrabalhadorAdapter, a null list counts as empty, so
        // onBindViewHolder never runs on a null list.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        return itens.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int posicao) {
        viewHolder.llItem.setTag(posicao);
        IpsApontamento apontamento = itens.get(posicao);
        // Counters are recomputed on every bind, including rebinds of recycled rows; the returned
        // object is used for display, and the list entry itself is not replaced.
        apontamento = new IpsService().carregarContadores(apontamento);
        // The effective observed count comes from the entry, while the third-party observed count
        // and both deviation counts come from its resumo; each string takes two arguments in that
        // order.
        viewHolder.tvQtdeObservados.setText(fragment.getResources().getString(R.string.efetivos_terceiros_variavel,
                apontamento.getQtdeEfetivosObservados().toString(), apontamento.getResumo().getQtdeTerceirosObservados().toString()));
        // A positive entry shows fixed text instead of deviation counts.
        if (apontamento.isPositivo()) {
            viewHolder.tvQtdeDesvios.setText(R.string.apontamento_positivo);
        } else {
            viewHolder.tvQtdeDesvios.setText(fragment.getResources().getString(R.string.desvios_efetivos_terceiros_variavel, apontamento.getResumo().getQtdeEfetivosDesvios().toString(),
                    apontamento.getResumo().getQtdeTerceirosDesvios().toString()));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.ips_apontamento_item, viewGroup, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout llItem;
        TextView tvQtdeObservados;
        TextView tvQtdeDesvios;

        public ViewHolder(View view) {
            super(view);
            llItem = (LinearLayout) view;
            llItem.setOnClickListener(this);
            tvQtdeObservados = view.findViewById(R.id.tvQtdeObservados);
            tvQtdeDesvios = view.findViewById(R.id.tvQtdeDesvios);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.llItem) {
                int posicao = (int) v.getTag();
                Intent intent = new Intent(fragment.getContext(), IpsApontamentoCadastroActivity.class);
                intent.putExtra("id", Funcoes.getStringUUID(itens.get(posicao).getId()));
                // Because it is started from the fragment, the result returns to the fragment's
                // onActivityResult under REQUEST_CODE_CADASTRO_APONTAMENTO.
                fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_APONTAMENTO);
            }
        }
    }

    public List<IpsApontamento> getItens() {
        return itens;
    }

    public void setItens(List<IpsApontamento> itens) {
        this.itens = itens;
    }
}
