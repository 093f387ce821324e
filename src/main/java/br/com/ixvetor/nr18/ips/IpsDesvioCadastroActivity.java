/*
 * Edit screen for one deviation (IpsDesvio) and its third-party links. onCreate wires the form and
 * the category spinner. carregarCampos then either loads the record named by the "id" extra or,
 * without one, has novoRegistro write a blank record straight to the database. salvar copies the
 * form into registro through preencherObjeto, runs validar and persists. The back button instead
 * validates the stored copy and deletes it if it was never minimally filled. Third parties are
 * picked in TerceiroSearchableActivity, and each chosen one is inserted at once as an
 * IpsDesvioTerceiro and added to terceiroAdapter.
 */
package br.com.ixvetor.nr18.ips;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.components.ArrayAdapterFiltro;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.terceiro.Terceiro;
import br.com.ixvetor.nr18.terceiro.TerceiroSearchableActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class IpsDesvioCadastroActivity extends BaseActivityCadastro implements View.OnClickListener {

    /**
     * The deviation being edited; it is null after a failed or empty lookup, and the options menu
     * and the back path treat that null as nothing to edit.
     */
    private IpsDesvio registro;
    /**
     * Spinner source. Spinner positions are this list's indexes plus one, and position 0 means no
     * category (see carregarCampos and preencherObjeto).
     */
    private List<IpsCategoria> categorias;

    private TextInputLayout tilDesvio, tilEfetivos, tilTerceiro;
    private TextInputEditText txtDesvio, txtAcao, txtEfetivos, txtTerceiro;
    private RadioGroup rgSeveridade;
    private RadioButton rbMenor, rbMedio, rbAlto;
    private MaterialSpinner spCategoria;
    private RecyclerView rvTerceiros;

    private IpsDesvioTerceiroAdapter terceiroAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the layout is already chosen while the base class
        // runs; the findViewById calls below rely on that layout.
        contentView = R.layout.ips_desvio_cadastro_activity;

        super.onCreate(savedInstanceState);

        tilDesvio = findViewById(R.id.tilDesvio);
        txtDesvio = findViewById(R.id.txtDesvio);

        rgSeveridade = findViewById(R.id.rgSeveridade);
        rbMenor = findViewById(R.id.rbMenor);
        rbMedio = findViewById(R.id.rbMedio);
        rbAlto = findViewById(R.id.rbAlto);

        txtAcao = findViewById(R.id.txtAcao);
        spCategoria = findViewById(R.id.spCategoria);

        categorias = new IpsCategoriaService(this).listar(true);
        // Entries whose isSelecionavel is false are listed but cannot be picked.
        ArrayAdapter<IpsCategoria> adapter = new ArrayAdapterFiltro<IpsCategoria>(this, android.R.layout.simple_spinner_item, categorias) {
            @Override
            public boolean isEnabled(int position) {
                return categorias.get(position).isSelecionavel();
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCategoria.setAdapter(adapter);

        tilEfetivos = findViewById(R.id.tilEfetivos);
        txtEfetivos = findViewById(R.id.txtEfetivos);

        tilTerceiro = findViewById(R.id.tilTerceiro);
        txtTerceiro = findViewById(R.id.txtTerceiro);
        txtTerceiro.setOnClickListener(this);

        rvTerceiros = findViewById(R.id.rvTerceiros);
        terceiroAdapter = new IpsDesvioTerceiroAdapter(this);
        rvTerceiros.setAdapter(terceiroAdapter);
        rvTerceiros.setLayoutManager(new LinearLayoutManager(this));
        rvTerceiros.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        setTitle(R.string.desvios);

        carregarCampos();
    }

    private void carregarCampos() {

        // A null UUID from the id extra means a new record is being created.
        UUID id = Funcoes.getValorUUID(getIntent().getStringExtra("id"));

        if (id == null) {
            novoRegistro();
            // A new record has nothing to load into the form, so field setup stops here.
            return;

        } else {
            try {

                Dao<IpsDesvio, UUID> daoDesvio = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
                registro = daoDesvio.queryForId(id);

            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }

        List<IpsDesvioTerceiro> terceiros = new ArrayList<>();

        // A failed or empty lookup leaves an empty third-party list and no fields filled.
        if (registro == null) {
            terceiroAdapter.setItens(terceiros);
            terceiroAdapter.notifyDataSetChanged();
            return;
        }

        txtDesvio.setText(registro.getDesvio());

        // Maps stored weights back to the radio buttons: null or 0.3 selects Menor, 1.0 Medio and
        // 3.0 Alto. Any other value leaves none checked.
        if (registro.getSeveridade() == null || registro.getSeveridade().equals(0.3)) {
            rbMenor.setChecked(true);
        } else if (registro.getSeveridade().equals(1.0)) {
            rbMedio.setChecked(true);
        } else if (registro.getSeveridade().equals(3.0)) {
            rbAlto.setChecked(true);
        }

        // indexOf gives -1 when the category is null or not in the list, and the +1 turns that
        // into position 0, the no-category slot; list index 2 selects position 3.
        spCategoria.setSelection(categorias.indexOf(registro.getCategoria()) + 1);
        txtAcao.setText(registro.getAcao());
        txtEfetivos.setText(registro.getQtdeEfetivosEnvolvidos().toString());

        // The foreign collection is read through a closeable iterator and closed in finally, so
        // its database cursor is released even if reading throws; a failing close is only logged.
        CloseableIterator<IpsDesvioTerceiro> iterator = registro.getTerceiros().closeableIterator();
        try {
            while (iterator.hasNext()) {
                terceiros.add(iterator.next());
            }
        } finally {
            try {
                iterator.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        terceiroAdapter.setItens(terceiros);
        terceiroAdapter.notifyDataSetChanged();
    }

    /**
     * Exit path for back. A record that never loaded just finishes. Otherwise the copy stored in
     * the database is validated, not the form. A record made by novoRegistro with empty text and
     * no category therefore counts as unfilled and is deleted if the user confirms leaving.
     */
    private void confirmarSaidaSemSalvar() {

        if (registro == null) {
            finish();
            return;
        }

        try {
            Dao<IpsDesvio, UUID> daoVisita = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
            IpsDesvio visitaBanco = daoVisita.queryForId(registro.getId());

            boolean excluirAoVoltar = !validar(visitaBanco);

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Sair sem salvar").setMessage("Tem certeza que deseja sair sem salvar?" + (excluirAoVoltar ? " O registro será excluido pois não está minimamente preenchido" : ""))
                    .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // When the record is kept, this finish alone closes the screen.
                            if (excluirAoVoltar) {
                                excluir();
                            }
                            finish();
                        }
                    }).setNegativeButton(R.string.nao_e_voltar, null).show();

        } catch (SQLException e) {
            Funcoes.mostrarMensagem(this, e.getMessage() != null ? e.getMessage() : e.toString());
            Crashlytics.logException(e);
        }
    }

    /**
     * Reports RESULT_OK so the caller can refresh. The screen closes even when the delete fails,
     * and then no result is set.
     */
    private void excluir() {
        try {
            Dao<IpsDesvio, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
            dao.delete(registro);

            setResult(RESULT_OK);

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The delete entry only appears once a record has been loaded or created.
        if (registro != null) {
            getMenuInflater().inflate(R.menu.excluir, menu);
        }

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_excluir) {

            // Deleting needs the IPS_ALTERAR permission; without it the menu event is not
            // consumed.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.IPS_ALTERAR)) {
                return false;
            }

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirmacao_exclusao)
                    .setMessage("Tem certeza que deseja excluir este desvio e todos registros ligados a ele?")
                    .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                            excluir();

                        }
                    }).setNegativeButton(R.string.nao, null).show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a blank deviation under the apontamento from the parametro_id_ips_apontamento extra,
     * with a new UUID, the current time, zero effectives and empty text. It is stored immediately,
     * so third parties picked later reference a stored parent, and refresh reloads it from the
     * database. An SQLException is only logged.
     */
    private void novoRegistro() {

        UUID idApontamento = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_ips_apontamento"));

        try {

            Dao<IpsApontamento, UUID> daoIpsApontamento = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class);
            IpsApontamento apontamento = daoIpsApontamento.queryForId(idApontamento);

            registro = new IpsDesvio();
            registro.setId(UuidGenerator.getInstance().generate());
            registro.setIpsApontamento(apontamento);
            registro.setDataHoraApontamento(new Date());
            registro.setQtdeEfetivosEnvolvidos(0);
            registro.setDesvio("");

            Dao<IpsDesvio, UUID> daoIpsDesvio = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
            daoIpsDesvio.createOrUpdate(registro);

            daoIpsDesvio.refresh(registro);

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    protected void preencherObjeto() {

        registro.setDesvio(txtDesvio.getText().toString());

        // If no radio button is checked, no case matches and the severity already on the record is
        // kept.
        switch (rgSeveridade.getCheckedRadioButtonId()) {
            case R.id.rbMenor:
                registro.setSeveridade(0.3);
                break;
            case R.id.rbMedio:
                registro.setSeveridade(1.0);
                break;
            case R.id.rbAlto:
                registro.setSeveridade(3.0);
                break;
        }

        // An empty field becomes null, which validarEfetivos then rejects; "4" becomes 4.
        registro.setQtdeEfetivosEnvolvidos(!txtEfetivos.getText().toString().isEmpty() ? Integer.parseInt(txtEfetivos.getText().toString()) : null);

        // Position 0 is the no-category slot, so only positions above it yield a category.
        registro.setCategoria(spCategoria.getSelectedItemPosition() > 0 ? (IpsCategoria) spCategoria.getSelectedItem() : null);
        registro.setAcao(txtAcao.getText().toString());
    }

    /**
     * Invalid input keeps the screen open with nothing saved. After a save attempt the screen
     * closes, with RESULT_OK only if the write succeeded.
     */
    protected void salvar() {

        preencherObjeto();

        if (!validar(registro)) {
            return;
        }

        try {
            Dao<IpsDesvio, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
            dao.createOrUpdate(registro);

            setResult(RESULT_OK);

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        finish();
    }

    protected boolean validar(IpsDesvio registro) {

        // Each check runs before the &&, so all three fields are checked on every call instead of
        // stopping at the first failure; the result is true only if all pass.
        boolean valido = validarDesvio(registro);
        valido = validarCategoria(registro) && valido;
        valido = validarEfetivos(registro) && valido;

        return valido;
    }

    private boolean validarCategoria(IpsDesvio registro) {
        boolean valido = registro.getCategoria() != null;
        return Funcoes.validarCampo(spCategoria, R.string.selecione_a_categoria, valido);
    }

    private boolean validarDesvio(IpsDesvio registro) {
        // Only this check tolerates a null record; empty text fails just like null.
        boolean valido = registro != null && registro.getDesvio() != null && !registro.getDesvio().isEmpty();
        return Funcoes.validarCampo(tilDesvio, R.string.desvio_e_obrigatorio, valido);
    }

    private boolean validarEfetivos(IpsDesvio registro) {
        boolean valido = registro.getQtdeEfetivosEnvolvidos() != null;
        return Funcoes.validarCampo(tilEfetivos, R.string.defina_a_quantidade_de_efetivos, valido);
    }

    @Override
    public void onBackPressed() {
        confirmarSaidaSemSalvar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful third-party search is handled; any other result is ignored.
        if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_TERCEIRO && resultCode == RESULT_OK) {
            try {
                UUID id = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));

                Dao<Terceiro, UUID> daoTerceiro = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Terceiro.class);
                Terceiro terceiro = daoTerceiro.queryForId(id);

                IpsDesvioTerceiro ipsDesvioTerceiro = new IpsDesvioTerceiro();
                ipsDesvioTerceiro.setId(UuidGenerator.getInstance().generate());
                ipsDesvioTerceiro.setIpsDesvio(registro);
                ipsDesvioTerceiro.setTerceiro(terceiro);
                ipsDesvioTerceiro.setQtdeTerceirosEnvolvidos(0);

                // The link is inserted at once with zero involved. A new list is built from the
                // adapter's current items plus the new link and handed back, and the new row is
                // then passed to editar.
                DaoManager.createDao(daoTerceiro.getConnectionSource(), IpsDesvioTerceiro.class).create(ipsDesvioTerceiro);

                List<IpsDesvioTerceiro> terceiros = new ArrayList<>();
                terceiros.addAll(terceiroAdapter.getItens());
                terceiros.add(ipsDesvioTerceiro);

                terceiroAdapter.setItens(terceiros);
                terceiroAdapter.notifyDataSetChanged();
                terceiroAdapter.editar(ipsDesvioTerceiro);

            } catch (SQLException e) {
                Crashlytics.logException(e);
            }

        }
    }

    /**
     * Returns the ids of third parties linked to the parent apontamento, used to limit the search
     * choices, or null when there are none, in which case the extra is not sent.
     */
    private String[] getTerceirosHabilitados() {

        if (registro.getIpsApontamento().getTerceiros() != null && !registro.getIpsApontamento().getTerceiros().isEmpty()) {
            String[] idsFiliais = new String[registro.getIpsApontamento().getTerceiros().size()];

            // The counter is bumped before the null check so each id keeps the index of its source
            // entry: [A, null, B] gives [idA, null, idB].
            int i = -1;
            for (IpsApontamentoTerceiro item : registro.getIpsApontamento().getTerceiros()) {
                i++;
                if (item == null) {
                    continue;
                }
                idsFiliais[i] = item.getTerceiro().getId().toString();
            }

            return idsFiliais;
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txtTerceiro){
            Intent intent = new Intent(this, TerceiroSearchableActivity.class);

            intent.putExtra("parametro_ids_registros_selecionados", getTerceirosSelecionados());

            String[] habilitados = getTerceirosHabilitados();
            if (habilitados != null) {
                intent.putExtra("parametro_ids_registros_habilitados", habilitados);
            }
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TERCEIRO);
        }
    }

    /**
     * Collects the ids of third parties already linked to this deviation, one slot per adapter
     * row; a row without a third party leaves a null slot at its index.
     */
    @NonNull
    private String[] getTerceirosSelecionados() {

        String[] idsFiliais = new String[terceiroAdapter.getItemCount()];
        for (int i = 0; i < terceiroAdapter.getItemCount(); i++) {
            if (terceiroAdapter.getItens().get(i).getTerceiro() == null) {
                continue;
            }
            idsFiliais[i] = terceiroAdapter.getItens().get(i).getTerceiro().getId().toString();
        }

        return idsFiliais;
    }
}
