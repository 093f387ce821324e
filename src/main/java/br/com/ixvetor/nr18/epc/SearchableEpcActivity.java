/*
 * Search screen that lists the selected project's employer records by name, lets the user add or
 * edit one in a dialog, and returns a tapped record's id to the caller. onCreate wires the adapter
 * and reads the ids the caller wants hidden. listar runs the search, refills the adapter and
 * stores the query in the intent so the search view can restore it. alterarEpc saves through
 * ORMLite and updates the adapter's shared list in place. Records saved here get a fresh version
 * and exportado false, so the sync in EpcService leaves them alone.
 */
package br.com.ixvetor.nr18.epc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityListagem;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ClienteDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SearchableEpcActivity extends BaseActivityListagem implements View.OnClickListener {

    private FloatingActionButton fabNovo;
    private RecyclerView rvPesquisa;
    private EpcAdapter adapterPesquisa;
    /**
     * Ids from the parametro_ids_registros_selecionados extra that listar leaves out of every
     * result.
     */
    private List<UUID> idsNaoListar;
    private TextView tvListaVazia;

    /**
     * Called for new records with a fresh Epc from the add button, and for existing ones from the
     * adapter's edit icon. For an edit, epc is the adapter's own list element, so changes appear
     * after notifyDataSetChanged without a new query.
     */
    public void alterarEpc(final Epc epc) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_cadastro_epc, null);
        final TextInputLayout tilCodigo = view.findViewById(R.id.tilCodigo);
        final TextInputEditText txtCodigo = view.findViewById(R.id.txtCodigo);
        final TextInputLayout tilNome = view.findViewById(R.id.tilNome);
        final TextInputEditText txtNome = view.findViewById(R.id.txtNome);
        // A null code shows as an empty field rather than the text null.
        txtCodigo.setText(epc.getCodigo() != null ? String.valueOf(epc.getCodigo()) : "");
        txtNome.setText(epc.getNome());

        final AlertDialog dialogo = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(epc.getId() == null ? "Adicionar EPC" : "Alterar EPC")
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancelar, null)
                .create();
        // O botão positivo é tratado aqui para que o diálogo só feche após validação
        dialogo.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog's buttons exist only once it is shown, so the click listener is
                // attached here.
                Button b = dialogo.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {

                    private boolean validarCodigo() {
                        return Funcoes.validarCampo(tilCodigo, R.string.erro_codigo_vazio, txtCodigo.getText().length() != 0);
                    }

                    private boolean validarEpc() {
                        return Funcoes.validarCampo(tilNome, R.string.erro_descricao_vazia, txtNome.getText().length() != 0);
                    }

                    @Override
                    public void onClick(View v) {
                        boolean isValido = validarCodigo();
                        // validarEpc runs before the && so both fields show their errors at once;
                        // writing isValido && validarEpc() would skip the name check whenever the
                        // code is empty.
                        isValido = validarEpc() && isValido;
                        if (!isValido) {
                            return;
                        }

                        Integer codigo;
                        try {
                            // The field is non-empty here, but text such as 12a, or a number
                            // beyond Integer range such as 3000000000, still fails and keeps the
                            // dialog open.
                            codigo = Integer.valueOf(txtCodigo.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Funcoes.mostrarMensagem(SearchableEpcActivity.this, "Para salvar, digite um código válido");
                            return;
                        }

                        // Only new records get an id, a creation date and the selected project's
                        // employer; edits keep their original values.
                        if (epc.getId() == null) {
                            epc.setId(UuidGenerator.getInstance().generate());
                            epc.setDataCadastro(new Date());
                            Cliente empregador = new ClienteDao().localizarPorId(Moblean.getProjetoSelecionado().getIdCliente());
                            epc.setEmpregador(empregador);
                        }

                        epc.setCodigo(codigo);
                        epc.setNome(txtNome.getText().toString());
                        // A new version and exportado false mark the change as local and pending,
                        // which stops EpcService.atualizar from overwriting it.
                        epc.setVersao(System.currentTimeMillis());
                        epc.setExportado(false);

                        try {
                            Dao<Epc, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epc.class);

                            // Only an insert adds to the list; an update changed an object the
                            // list already holds.
                            if (dao.createOrUpdate(epc).isCreated()) {
                                adapterPesquisa.getEpcs().add(epc);
                            }

                            adapterPesquisa.notifyDataSetChanged();

                            // The empty-list label is checked again because the first add can turn
                            // an empty result into a non-empty one.
                            if (adapterPesquisa.getEpcs().isEmpty()) {
                                tvListaVazia.setVisibility(View.VISIBLE);
                            } else {
                                tvListaVazia.setVisibility(View.GONE);
                            }
                        } catch (SQLException e) {
                            Crashlytics.logException(e);
                            Toast.makeText(SearchableEpcActivity.this, "Não foi possível salvar o EPC.", Toast.LENGTH_LONG).show();
                            // On a database error the dialog stays open, so the input is not lost.
                            return;
                        }

                        InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtNome.getWindowToken(), 0);
                        dialogo.dismiss();
                    }
                });
            }
        });

        if (!isFinishing()) dialogo.show();
    }

    @Override
    protected void listar(String query) {
        try {
            // The join to Cliente limits results to records whose employer is the selected
            // project's client.
            QueryBuilder<Epc, ?> queryBuilder = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epc.class).queryBuilder();
            QueryBuilder<Cliente, UUID> clienteQueryBuilder = DaoManager.<Dao<Cliente, UUID>, Cliente>createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class).queryBuilder();
            clienteQueryBuilder.where().idEq(Moblean.getProjetoSelecionado().getIdCliente());
            queryBuilder.join(clienteQueryBuilder);
            // Rows listed in idsNaoListar and soft-deleted rows are skipped, and the name is
            // matched with LIKE against the pattern FuncoesString.argContains builds from the
            // query.
            queryBuilder.
                    where().
                    notIn("id", idsNaoListar).
                    and().
                    isNull(Epc.COLUNA_EXCLUIDO_EM).
                    and().
                    like(Epc.COLUNA_NOME, FuncoesString.argContains(query));

            // At most 100 rows are loaded per search.
            List<Epc> epcs = queryBuilder.limit(100L).query();

            // The query is kept in the intent so onCreateOptionsMenu can put it back in the search
            // view.
            getIntent().putExtra("query", query);
            // The adapter gets a new list object on each search, so records added by alterarEpc go
            // into this result.
            adapterPesquisa.setEpcs(epcs);
            adapterPesquisa.notifyDataSetChanged();

            if (epcs.isEmpty()) {
                tvListaVazia.setVisibility(View.VISIBLE);
            } else {
                tvListaVazia.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On RESULT_OK the list is rebuilt with the query taken from the result intent.
            case 213:
                if (resultCode == RESULT_OK) {
                    listar(data.getStringExtra("query"));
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
            alterarEpc(new Epc());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout id is assigned before super.onCreate; the views looked up below come from
        // that layout.
        contentView = R.layout.searchable_fab_activity;
        super.onCreate(savedInstanceState);
        rvPesquisa = (RecyclerView) findViewById(R.id.rvPesquisa);
        adapterPesquisa = new EpcAdapter(this);
        rvPesquisa.setAdapter(adapterPesquisa);
        rvPesquisa.setLayoutManager(new LinearLayoutManager(this));
        rvPesquisa.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        fabNovo = (FloatingActionButton) findViewById(R.id.fabNovo);
        fabNovo.setOnClickListener(SearchableEpcActivity.this);
        setTitle("EPC's");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(R.string.pesquisa);
        }

        String[] ids = getIntent().getStringArrayExtra("parametro_ids_registros_selecionados");
        idsNaoListar = new ArrayList<>();

        // Each id string is converted to a UUID for the notIn filter in listar.
        for (String id : ids) {
            idsNaoListar.add(Funcoes.getValorUUID(id));
        }

        tvListaVazia = (TextView) findViewById(R.id.tvListaVazia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean resultado = super.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.menu_buscar);
        // The search field opens expanded, and a saved query is restored without submitting it.
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();

        if (getIntent().hasExtra("query")) {
            searchView.setQuery(getIntent().getStringExtra("query"), false);
        }

        return resultado;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent makes later getIntent calls, including the saved query lookup, read
        // the new one.
        setIntent(intent);
    }

}
