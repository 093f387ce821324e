/*
 * listar assembles one SQL string and a parallel args list, adding each value in the same order as
 * its ? placeholder. The query takes one of three shapes: employer EPIs joined to the occupation,
 * employer EPIs without occupation data, or plain EPIs with null employer columns. All three
 * shapes share the column aliases that EpiEmpregador reads by name, and the closing text filter,
 * active flag, exclusion list, order and limit. The rows, plus an optional C.A. lookup row,
 * replace the adapter's items. onCreate only reads the extras and sets up the list, and
 * onCreateOptionsMenu restores the last query.
 */
package br.com.ixvetor.nr18.epi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * EPI picker. With client parameter 12 on, it lists the EPIs registered for the selected project's
 * employer, limited to those linked to the occupation in "parametro_id_ocupacao_projeto" when that
 * occupation has any; otherwise it lists every active EPI. Epi ids in the long[] extra
 * "parametro_ids_registros_selecionados" are left out. EpiEmpregadorAdapter returns the choice as
 * "idPesquisa", "idEpi" and "idEpiEmpregadorOcupacao".
 */
public class SearchableEpiEmpregadorActivity extends BaseActivityListagem {

    private EpiEmpregadorAdapter adapter;
    private TextView tvListaVazia;
    /**
     * When null, listar takes the branch without the occupation join.
     */
    private UUID idOcupacaoProjeto;
    /**
     * Epi ids to leave out. It is null when the extra is absent, which listar treats like an empty
     * array.
     */
    private long[] idsNaoListar;

    /**
     * Runs one raw query whose columns match the EpiEmpregador(row, metaData) constructor. At most
     * 100 rows, ordered by equipment name.
     */
    @Override
    protected void listar(String query) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // Read on every call and defaulting to false, so a change to the client parameter applies
        // to the next search.
        boolean habilitarEpiEmpregador = preferences.getBoolean(Preferencias.getParametroCliente(ClienteParametro.LIMITAR_ACESSO_EPI), false);

        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select e.id as idEpi, e.ca as ca, e.equipamento as equipamento,");
        sql.append(" e.fornecedorRazaoSocial as fornecedorRazaoSocial, e.referencia as referencia, e.validade as validade,");

        if (habilitarEpiEmpregador) {
            // Stays null when the dao cannot be created. comOcupacao is then false, and the query
            // falls back to the shape without the occupation join.
            EpiEmpregadorOcupacaoDao ocupacaoDao = null;
            try {
                ocupacaoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregadorOcupacao.class);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
            // Guards the count below: because && short-circuits, quantidadeItensPorOcupacao runs
            // only when both the id and the dao are present.
            boolean comOcupacao = idOcupacaoProjeto != null && ocupacaoDao != null;
            // Only an occupation with linked EPIs restricts the list to them.
            boolean restringirOcupacao = comOcupacao && ocupacaoDao.quantidadeItensPorOcupacao(idOcupacaoProjeto) > 0;

            if (comOcupacao) {
                // Life in days prefers the occupation link, then the employer record, then 1. For
                // example, eo null with ee 180 gives 180, and both null gives 1.
                sql.append(" coalesce(eo.vidaUtilDia, ee.vidaUtilDia, 1) as vidaUtilDia, ee.id as idEpiEmpregador, ee.sufixo as sufixo,");
                sql.append(" eo.id as idEpiEmpregadorOcupacao, ee.codigoInterno as codigoInterno");
                sql.append(" from epi_empregador ee inner join epi e on e.id = ee.idEpi");
                // An inner join keeps only employer EPIs linked to the occupation. A left join
                // keeps all of them, with eo columns null where no live link exists, because the
                // link conditions sit in the ON clause.
                sql.append(restringirOcupacao ? " inner join" : " left join");
                sql.append(" epi_empregador_ocupacao eo on eo.idEpiEmpregador = ee.id and eo.excluidoEm is null and eo.idOcupacaoProjeto = ?");
                // This is the first placeholder in this shape, so its arg must be added first.
                args.add(Funcoes.getStringUUID(idOcupacaoProjeto));
            } else {
                sql.append(" coalesce(ee.vidaUtilDia, 1) as vidaUtilDia, ee.id as idEpiEmpregador, ee.sufixo as sufixo,");
                sql.append(" null as idEpiEmpregadorOcupacao, ee.codigoInterno as codigoInterno");
                sql.append(" from epi_empregador ee inner join epi e on e.id = ee.idEpi");
            }
            sql.append(" where ee.excluidoEm is null and ee.idEmpregador = ?");
            // The employer is the selected project's client.
            args.add(Funcoes.getStringUUID(Moblean.getProjetoSelecionado().getIdCliente()));
            // Opens a parenthesis that the shared equipment filter below closes; the other branch
            // opens it with "where (".
            sql.append(" and (ee.codigoInterno like ? or");
            args.add(FuncoesString.argContains(query));
        } else {
            // Null and constant columns keep the same aliases, so EpiEmpregador sees the same
            // columns in every shape.
            sql.append(" 1 as vidaUtilDia, null as idEpiEmpregador, null as sufixo, null as idEpiEmpregadorOcupacao, null as codigoInterno");
            sql.append(" from epi e where (");
        }

        // Casting ca to text lets the C.A. number be compared with like, the same as the text
        // columns.
        sql.append(" e.equipamento like ? or e.equipamentoNormalizado like ? or cast(e.ca as text) like ?)");
        args.add(FuncoesString.argContains(query));
        args.add(FuncoesString.argNormalizedContains(query));
        args.add(FuncoesString.argContains(query));

        // Applies in every shape after the parenthesis closes, so it is ANDed with the whole text
        // filter.
        sql.append(" and e.ativo = 1");

        if (idsNaoListar != null && idsNaoListar.length > 0) {
            // Adds one placeholder per id: {5, 9} gives not in (?, ?) with args "5" and "9". An
            // empty or absent array adds nothing.
            sql.append(" and e.id not in (");
            for (int i = 0; i < idsNaoListar.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                args.add(String.valueOf(idsNaoListar[i]));
            }
            sql.append(")");
        }

        sql.append(" order by e.equipamento limit 100");

        try {
            EpiDao epiDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class);
            GenericRawResults<String[]> results = epiDao.queryRaw(sql.toString(), args.toArray(new String[0]));
            String[] colunas = results.getColumnNames();

            List<EpiEmpregador> itens = new ArrayList<>();
            for (String[] row : results.getResults()) {
                itens.add(new EpiEmpregador(row, colunas));
            }

            // A C.A. typed in the search that is not stored on the device shows one row that looks
            // it up on the server when tapped (the adapter treats an Epi without id that way).
            if (!habilitarEpiEmpregador && query != null && query.trim().matches("\\d{1,9}")) {
                // The regex allows at most 9 digits, so Integer.valueOf cannot overflow: 999999999
                // is below 2147483647.
                Integer ca = Integer.valueOf(query.trim());
                // The row is added only when no local EPI has this C.A., and it goes after any
                // matching rows.
                if (new EpiService(this).localizarPorCA(ca) == null) {
                    Epi epi = new Epi();
                    epi.setCa(ca);
                    epi.setEquipamento("C.A. não encontrado no dispositivo");
                    epi.setReferencia("Toque para consultar este C.A. no servidor");
                    EpiEmpregador item = new EpiEmpregador();
                    item.setEpi(epi);
                    itens.add(item);
                }
            }

            // Kept in the intent so that onCreateOptionsMenu can restore the search.
            getIntent().putExtra("query", query);
            adapter.setItens(itens);
            adapter.notifyDataSetChanged();

            // The lookup row counts as an item, so it also hides the empty text.
            tvListaVazia.setVisibility(itens.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (SQLException e) {
            // On a query error the adapter keeps its earlier items.
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.searchable_activity;
        super.onCreate(savedInstanceState);

        // The extras are read before the adapter is built, since the adapter takes
        // idOcupacaoProjeto. No listar runs here.
        idOcupacaoProjeto = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_ocupacao_projeto"));
        // Read as a long[]; listar binds each value as its decimal string in the not in list.
        idsNaoListar = getIntent().getLongArrayExtra("parametro_ids_registros_selecionados");

        RecyclerView rvPesquisa = findViewById(R.id.rvPesquisa);
        adapter = new EpiEmpregadorAdapter(this, idOcupacaoProjeto);
        rvPesquisa.setAdapter(adapter);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        tvListaVazia = findViewById(R.id.tvListaVazia);

        setTitle("EPI's");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean resultado = super.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_buscar);
        // The search view opens expanded, and the saved query is restored without being submitted.
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();

        if (getIntent().hasExtra("query")) {
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }

        return resultado;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, including listar's putExtra and the restore in
        // onCreateOptionsMenu, use this newest intent.
        setIntent(intent);
    }
}
