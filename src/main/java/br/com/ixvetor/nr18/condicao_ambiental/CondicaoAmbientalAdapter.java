/*
 * Shows environmental-condition records in a RecyclerView for a fragment. Each row displays the
 * GHE name and its initial, the summary texts and counts from the record's Resumo, and an icon
 * while the record is unsynced. All rows share one click listener, which finds the record by the
 * position stored in the row's tag, checks the logged-in user's edit permission, and opens the
 * edit screen for a result on the fragment. Until setItens is called, the list is treated as
 * empty.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.ghe.Ghe;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.List;

public class CondicaoAmbientalAdapter extends RecyclerView.Adapter<CondicaoAmbientalAdapter.ViewHolder> implements View.OnClickListener {
    List<CondicaoAmbiental> itens;
    private Fragment fragment;

    public CondicaoAmbientalAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Swaps a null list for an empty one, so the RecyclerView sees zero rows before setItens is
     * called.
     */
    public int getItemCount() {
        if (itens == null) {
            itens = new ArrayList();
        }
        return itens.size();
    }

    /**
     * Only the row root, which carries the id llItem, reacts. The permission check shows its own
     * alert and stops here when the user may not edit.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.llItem) {

            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(fragment.getActivity(), Permissao.CONDICAO_AMBIENTAL_ALTERAR)) {
                return;
            }

            Intent intent = new Intent(fragment.getActivity(), CadastroCondicaoAmbientalActivity.class);
            // The position comes from the tag written in onBindViewHolder, so it is the row's
            // position at its last bind.
            int posicao = (Integer) view.getTag();
            // The record id is passed as a string extra under this key.
            intent.putExtra("parametro_id_condicao_ambiental", Funcoes.getStringUUID(itens.get(posicao).getId()));
            // Started from the fragment, so the result comes back to the fragment's
            // onActivityResult with this request code.
            fragment.startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_CONDICAO_AMBIENTAL);
        }
    }

    public void onBindViewHolder(ViewHolder viewHolder, int posicao) {
        // Tag and listener are set on every bind because recycled views keep the previous row's
        // values.
        viewHolder.llItem.setTag(posicao);
        viewHolder.llItem.setOnClickListener(this);

        final CondicaoAmbiental condicaoAmbiental = itens.get(posicao);

        if (condicaoAmbiental.getGhe() != null) {
            final Ghe ghe = condicaoAmbiental.getGhe();
            // The first character of the GHE name serves as the row's initial. Rows without a GHE
            // show S and a placeholder string instead.
            viewHolder.tvInicial.setText(ghe.getNome().substring(0, 1));
            viewHolder.tvAmbiente.setText(ghe.getNome());
        } else {
            viewHolder.tvInicial.setText("S");
            viewHolder.tvAmbiente.setText(R.string.no_ghe);
        }

        viewHolder.tvFuncoes.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.funcoes_variavel, condicaoAmbiental.getResumo().getFuncoes())));
        viewHolder.tvRiscos.setText(Funcoes.fromHtml(fragment.getResources().getString(R.string.riscos_variavel, condicaoAmbiental.getResumo().getRiscos())));

        // getQuantityString takes the count twice: once to pick the plural form and once as the
        // format argument. For example, 1 yields the singular text with 1 filled in.
        viewHolder.tvTrabalhadores.setText(Funcoes.fromHtml(fragment.getResources().getQuantityString(R.plurals.variavel_trabalhadores, condicaoAmbiental.getResumo().getQtdeTrabalhador(), condicaoAmbiental.getResumo().getQtdeTrabalhador())));
        viewHolder.tvEpc.setText(Funcoes.fromHtml(fragment.getResources().getQuantityString(R.plurals.variavel_epc, condicaoAmbiental.getResumo().getQtdeEpc(), condicaoAmbiental.getResumo().getQtdeEpc())));
        viewHolder.tvEpi.setText(Funcoes.fromHtml(fragment.getResources().getQuantityString(R.plurals.variavel_epi, condicaoAmbiental.getResumo().getQtdeEpi(), condicaoAmbiental.getResumo().getQtdeEpi())));

        // The icon stays visible until the record is marked exported.
        viewHolder.ivNaoSincronizado.setVisibility(condicaoAmbiental.isExportado() ? View.GONE : View.VISIBLE);
    }

    public ViewHolder onCreateViewHolder(ViewGroup vg, int i) {
        return new ViewHolder(LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_condicao_ambiental, vg, false));
    }

    /**
     * Only swaps the reference. The caller must notify the adapter for the list to redraw.
     */
    public void setItens(List<CondicaoAmbiental> list) {
        itens = list;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItem;
        AppCompatTextView tvInicial;
        TextView tvAmbiente;
        TextView tvFuncoes;
        TextView tvRiscos;
        TextView tvTrabalhadores;
        TextView tvEpc;
        TextView tvEpi;
        ImageView ivNaoSincronizado;

        public ViewHolder(View view) {
            super(view);
            // The inflated root itself is the clickable row, so the layout's root must be a
            // LinearLayout with id llItem for onClick to match it.
            llItem = (LinearLayout) view;
            tvInicial = (AppCompatTextView) view.findViewById(R.id.tvInicial);
            tvAmbiente = (TextView) view.findViewById(R.id.tvAmbiente);
            tvFuncoes = (TextView) view.findViewById(R.id.tvFuncoes);
            tvRiscos = (TextView) view.findViewById(R.id.tvRiscos);
            tvTrabalhadores = (TextView) view.findViewById(R.id.tvTrabalhadores);
            tvEpc = (TextView) view.findViewById(R.id.tvEpc);
            tvEpi = (TextView) view.findViewById(R.id.tvEpi);
            ivNaoSincronizado = (ImageView) view.findViewById(R.id.ivNaoSincronizado);
        }
    }
}
