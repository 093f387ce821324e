/*
 * Shows, inside the environmental condition form, the workers linked to the condition held by the
 * host activity, and adds links chosen in a worker search. onCreateView builds the list and calls
 * carregarCampos, which copies the condition's links into a fresh list for the adapter and toggles
 * the empty-list message. A search result creates and saves a new link and then reloads the list;
 * a result from the worker form only reloads it. The host must be a
 * CadastroCondicaoAmbientalActivity, because getAmbiente casts to it.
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
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CondicaoAmbientalTrabalhadorFragment extends Fragment implements View.OnClickListener {

    private CondicaoAmbientalTrabalhadorAdapter adapter;
    private RecyclerView rvItens;
    private TextView tvListaVazia;
    private FloatingActionButton fabNovo;

    public CondicaoAmbientalTrabalhadorFragment() {

    }

    /**
     * When the host has no condition yet, this returns without touching the adapter. Copying into
     * a new ArrayList means removals made in the adapter do not change the condition's own
     * collection.
     */
    private void carregarCampos() {
        if (getAmbiente() == null) {
            return;
        }
        List<CondicaoAmbientalTrabalhador> itens = new ArrayList<>();
        if (getAmbiente().getCondicaoAmbientalTrabalhadores() != null) {
            itens.addAll(getAmbiente().getCondicaoAmbientalTrabalhadores());
        }
        adapter.setItens(itens);
        adapter.notifyDataSetChanged();
        if (itens.isEmpty()) {
            tvListaVazia.setVisibility(View.VISIBLE);
        } else {
            tvListaVazia.setVisibility(View.GONE);
        }
    }

    private CondicaoAmbiental getAmbiente() {
        CadastroCondicaoAmbientalActivity activity = (CadastroCondicaoAmbientalActivity) getActivity();
        return activity.getCondicaoAmbiental();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The search returns the chosen worker's id as a string in idPesquisa, which is turned
        // back into a UUID and loaded. The new link gets a generated id and points at both the
        // current condition and that worker before it is inserted.
        if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR && resultCode == Activity.RESULT_OK) {
            try {
                String id = data.getStringExtra("idPesquisa");
                Dao<Trabalhador, UUID> daoTrabalhador = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
                Trabalhador trabalhador = daoTrabalhador.queryForId(Funcoes.getValorUUID(id));

                CondicaoAmbientalTrabalhador condicaoAmbientalTrabalhador = new CondicaoAmbientalTrabalhador();
                condicaoAmbientalTrabalhador.setId(UuidGenerator.getInstance().generate());
                condicaoAmbientalTrabalhador.setCondicaoAmbiental(getAmbiente());
                condicaoAmbientalTrabalhador.setTrabalhador(trabalhador);

                // The second DAO reuses the first DAO's connection source.
                Dao<CondicaoAmbientalTrabalhador, UUID> dao = DaoManager.createDao(daoTrabalhador.getConnectionSource(),
                        CondicaoAmbientalTrabalhador.class);
                dao.create(condicaoAmbientalTrabalhador);
                carregarCampos();
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        } else if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_TRABALHADOR && resultCode == Activity.RESULT_OK) {
            // A worker of a row was edited: the rows are read again.
            carregarCampos();
        }
        // super is called for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabNovo) {
            Intent intent = new Intent(getContext(), TrabalhadorSearchableActivity.class);
            intent.setAction("trabalhador");
            // Lista de ids dos trabalhadores já relacionados
            String[] ids = new String[adapter.getItemCount()];
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItens().get(i).getTrabalhador() == null) {
                    continue;
                }
                ids[i] = adapter.getItens().get(i).getTrabalhador().getId().toString();
            }
            intent.putExtra("parametro_ids_registros_selecionados", ids);
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_condicao_ambiental_trabalhador, container, false);

        // RecyclerView dos itens
        rvItens = (RecyclerView) view.findViewById(R.id.rvItens);
        adapter = new CondicaoAmbientalTrabalhadorAdapter(getActivity());
        rvItens.setAdapter(adapter);
        rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvItens.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        tvListaVazia = (TextView) view.findViewById(R.id.tvListaVazia);
        // The add button is looked up in the host activity's layout, not in this fragment's view.
        // Its clicks go to the activity's listener rather than to this fragment's onClick.
        fabNovo = (FloatingActionButton) getActivity().findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener((CadastroCondicaoAmbientalActivity) getActivity());

        // The list is refilled each time the view is created.
        carregarCampos();
        return view;
    }
}
