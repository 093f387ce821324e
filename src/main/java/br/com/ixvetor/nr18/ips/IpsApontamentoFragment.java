package br.com.ixvetor.nr18.ips;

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
import br.com.ixvetor.nr18.condicao_ambiental.IpsApontamentoAdapter;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Apontamentos tab of IpsCadastroActivity: lists the apontamentos of the activity's Ips. The
 * activity's fabNovo, forwarded through onClick, opens a new apontamento; every return from the
 * apontamento form (request code 207) relists.
 */
public class IpsApontamentoFragment extends Fragment implements View.OnClickListener {

    private IpsApontamentoAdapter adapter;
    private TextView tvListaVazia;

    private void listar() {
        Ips ips = getIps();
        if (ips == null || adapter == null) {
            return;
        }
        try {
            Dao<IpsApontamento, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class);
            QueryBuilder<IpsApontamento, UUID> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("idIps", ips.getId());
            queryBuilder.orderBy("dataHora", true);
            List<IpsApontamento> itens = queryBuilder.query();

            adapter.setItens(itens);
            adapter.notifyDataSetChanged();
            tvListaVazia.setVisibility(itens.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The form writes the apontamento as soon as it opens, and may delete it on leaving, so
        // the list is reloaded whatever the result.
        if (requestCode == Preferencias.REQUEST_CODE_CADASTRO_APONTAMENTO) {
            listar();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabNovo && getIps() != null) {
            Intent intent = new Intent(getContext(), IpsApontamentoCadastroActivity.class);
            intent.putExtra("parametro_id_ips", Funcoes.getStringUUID(getIps().getId()));
            startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_APONTAMENTO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ips_apontamento_fragment, container, false);

        RecyclerView rvApontamentos = view.findViewById(R.id.rvApontamentos);
        adapter = new IpsApontamentoAdapter(this);
        rvApontamentos.setAdapter(adapter);
        rvApontamentos.setLayoutManager(new LinearLayoutManager(getContext()));
        rvApontamentos.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        tvListaVazia = view.findViewById(R.id.tvListaVazia);

        // The FAB lives in the activity, which forwards its clicks here while this tab is shown.
        FloatingActionButton fabNovo = getActivity().findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener((IpsCadastroActivity) getActivity());

        listar();
        return view;
    }

    /**
     * Only valid while attached to an IpsCadastroActivity.
     */
    private Ips getIps() {
        return ((IpsCadastroActivity) getActivity()).getIps();
    }
}
