/*
 * Lists the risk factors of the environmental condition held by the hosting
 * CadastroCondicaoAmbientalActivity, and opens the risk-factor registration screen for it. On
 * every load the fragment reads the condition through the activity, copies its risk factors into
 * the adapter and shows or hides the empty-list message. When the registration screen returns
 * RESULT_OK, the list loads again. The floating button belongs to the activity's layout, and its
 * click listener is the activity, not this fragment.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class CondicaoAmbientalFatorRiscoFragment extends Fragment implements View.OnClickListener {

    private RecyclerView rvItens;
    private TextView tvListaVazia;
    private CondicaoAmbientalFatorRiscoAdapter adapter;
    private FloatingActionButton fabNovo;

    /**
     * Does nothing while the activity has no condition. Otherwise the factors are copied into a
     * new list, so a condition without factors shows an empty list and the empty message.
     */
    private void carregarCampos() {
        if (getAmbiente() == null) {
            return;
        }
        List<CondicaoAmbientalFatorRisco> condicaoAmbientalFatoresRisco = new ArrayList();
        if (getAmbiente().getCondicaoAmbientalFatoresRisco() != null) {
            condicaoAmbientalFatoresRisco.addAll(getAmbiente().getCondicaoAmbientalFatoresRisco());
        }
        adapter.setCondicaoAmbientalFatoresRisco(condicaoAmbientalFatoresRisco);
        adapter.notifyDataSetChanged();
        if (condicaoAmbientalFatoresRisco.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_CADASTRO_FATOR_RISCO:
                if (resultCode == Activity.RESULT_OK) {
                    carregarCampos();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabNovo) {
            if (Moblean.getIdProjetoSelecionado() == null) {
                Funcoes.mostrarMensagem(getActivity(), getString(R.string.antes_de_realizar_acao_selecione_projeto));
                return;
            }
            // Stops when the fragment is detached or its activity is finishing, because the intent
            // needs a live activity as its context.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            Intent registrosParaSelecao = new Intent(getActivity(), CadastroCondicaoAmbientalFatorRiscoActivity.class);

            // Collects the risk-factor id of every listed item, so the registration screen
            // receives the factors already chosen. For example, items with factors 4 and 9 give
            // the array {4, 9}.
            long[] ids = new long[adapter.getItemCount()];
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ids[i] = adapter.getCondicaoAmbientalFatoresRisco().get(i).getFatorRisco().getId();
            }

            registrosParaSelecao.putExtra("parametro_ids_registros_selecionados", ids);
            registrosParaSelecao.putExtra("parametro_id_condicao_ambiental", Funcoes.getStringUUID(getAmbiente().getId()));
            startActivityForResult(registrosParaSelecao, Preferencias.REQUEST_CODE_CADASTRO_FATOR_RISCO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_condicao_ambiental_listagem_fator_risco, container, false);
        rvItens = view.findViewById(R.id.rvItens);
        adapter = new CondicaoAmbientalFatorRiscoAdapter(this);
        rvItens.setAdapter(adapter);
        rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        tvListaVazia = view.findViewById(R.id.tvListaVazia);
        // The button is looked up in the activity's view, so the activity layout must contain
        // fabNovo by the time this view is created.
        fabNovo = getActivity().findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(((CadastroCondicaoAmbientalActivity) getActivity()));
        // The unit-of-measure refresh runs only on first creation, not when the fragment is
        // recreated from saved state.
        if (savedInstanceState == null) {
            UnidadeMedidaService unidadeMedidaService = new UnidadeMedidaService(getActivity());
            unidadeMedidaService.atualizar();
        }
        carregarCampos();
        return view;
    }

    private CondicaoAmbiental getAmbiente() {
        // The cast requires the host to be CadastroCondicaoAmbientalActivity; any other host
        // throws ClassCastException.
        return ((CadastroCondicaoAmbientalActivity) getActivity()).getCondicaoAmbiental();
    }
}
