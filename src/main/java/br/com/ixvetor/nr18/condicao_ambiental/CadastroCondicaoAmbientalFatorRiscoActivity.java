/*
 * Lets the user create, edit or delete one risk-factor entry of an environmental condition
 * (CondicaoAmbientalFatorRisco) stored through OrmLite DAOs. onCreate binds the views, fills the
 * unit spinner with units not marked as deleted, and calls carregarCampos, which loads the record
 * named by an intent extra or builds a new one tied to its parent CondicaoAmbiental. The field
 * registro then backs every other method. Taps on the risk-factor, EPI and EPC fields open search
 * screens, and onActivityResult applies the pick: the risk factor goes into registro, while EPI
 * and EPC picks are written at once as link rows and appended to their lists. salvar copies the
 * form into registro and calls createOrUpdate, the delete menu item removes it after a
 * confirmation, and both then close the screen.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epc.Epc;
import br.com.ixvetor.nr18.epc.SearchableEpcActivity;
import br.com.ixvetor.nr18.epi.Epi;
import br.com.ixvetor.nr18.epi.SearchableEpiEmpregadorActivity;
import br.com.ixvetor.nr18.fator_risco.FatorRisco;
import br.com.ixvetor.nr18.fator_risco.SearchableFatorRiscoActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MascaraDouble;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Registers itself as both the click listener and the spinner selection listener, so every tap and
 * unit choice on this form is handled by the methods below.
 */
public class CadastroCondicaoAmbientalFatorRiscoActivity extends BaseActivityCadastro implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private TextInputEditText txtFatorRisco;
    private TextInputLayout tilDescricao;
    private TextInputEditText txtDescricao;
    private LinearLayout llAnaliseAgenteNocivo;
    private CheckBox ckQuantitativo;
    private TextInputLayout tilIntensidade;
    private TextInputEditText txtIntensidade;
    /**
     * One mask instance is shared by the intensity and tolerance fields; carregarCampos formats
     * stored values with it and salvar strips it before parsing.
     */
    private MascaraDouble mascaraDouble;
    private AppCompatSpinner spUnidadeMedida;
    /**
     * Same list, in the same order, that the spinner adapter is built from, so a spinner position
     * is also an index into this list; it stays null if the unit query fails.
     */
    private List<UnidadeMedida> unidadesMedida;
    private TextView tvUnidadeMedida;
    private TextInputLayout tilLimiteTolerancia;
    private TextInputEditText txtLimiteTolerancia;
    private TextInputLayout tilTecnica;
    private TextInputEditText txtTecnica;
    private SwitchCompat scEpcEficaz;
    private SwitchCompat scEpiEficaz;
    private SwitchCompat scMedidaProtecaoColetiva;
    private SwitchCompat scCondicaoFuncionamento;
    private SwitchCompat scUsoIninterrupto;
    private SwitchCompat scPrazoValidade;
    private SwitchCompat scPeriodicidadeTroca;
    private SwitchCompat scHigienizacao;
    private TextInputEditText txtEpc;
    private RecyclerView rvEpc;
    private TextInputEditText txtEpi;
    private RecyclerView rvEpi;
    private CondicaoAmbientalFatorRiscoEpcAdapter frEpcAdapter;
    private CondicaoAmbientalFatorRiscoEpiAdapter frEpiAdapter;
    /**
     * The record being edited, set by carregarCampos or novoRegistro; the EPI and EPC link rows
     * created in onActivityResult point to it.
     */
    private CondicaoAmbientalFatorRisco registro;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_PESQUISA_FATOR_RISCO:
                if (resultCode != RESULT_OK) return;
                try {
                    // The search screen returns the id under "idPesquisa"; when the extra is
                    // absent the id falls back to 0.
                    Long idFatorRisco = data.getLongExtra("idPesquisa", 0);
                    FatorRisco fatorRisco = DaoManager.<Dao<FatorRisco, Long>, FatorRisco>createDao(BaseHelper.getInstance().getConnectionSource(), FatorRisco.class).queryForId(idFatorRisco);
                    txtFatorRisco.setText(fatorRisco.getNome());
                    this.registro.setFatorRisco(fatorRisco);
                    // The group name is lowercased with Locale.ROOT so the check does not depend
                    // on the device language; for example "AUSÊNCIA DE AGENTE" becomes "ausência
                    // de agente", matches, and the whole analysis section is hidden.
                    if (this.registro.getFatorRisco().getNomeGrupo().toLowerCase(Locale.ROOT).contains("ausência")) {
                        this.llAnaliseAgenteNocivo.setVisibility(View.GONE);
                    } else {
                        this.llAnaliseAgenteNocivo.setVisibility(View.VISIBLE);
                        // The tolerance field is shown only for these two risk-factor codes; the
                        // same list appears in onClick and carregarCampos, so all three must
                        // change together.
                        this.tilLimiteTolerancia.setVisibility(Arrays.asList("01.18.001", "02.01.014").contains(fatorRisco.getCodigo()) ? View.VISIBLE : View.GONE);
                    }
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_EPI:
                if (resultCode != RESULT_OK) return;
                try {
                    Long idEpi = data.getLongExtra("idEpi", 0);
                    Epi epi = DaoManager.<Dao<Epi, Long>, Epi>createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class).queryForId(idEpi);
                    // The link row gets its own UUID and is inserted right away, so it exists in
                    // the database even if the user later leaves without calling salvar.
                    CondicaoAmbientalFatorRiscoEpi frEpi = new CondicaoAmbientalFatorRiscoEpi();
                    frEpi.setId(UuidGenerator.getInstance().generate());
                    frEpi.setCondicaoAmbientalFatorRisco(this.registro);
                    frEpi.setEpi(epi);
                    DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalFatorRiscoEpi.class).create(frEpi);
                    List<CondicaoAmbientalFatorRiscoEpi> epis = new ArrayList<>();
                    // The adapter list may be null on first use, so a new list is built from it
                    // (when present) plus the new row and then handed back to the adapter.
                    if (this.frEpiAdapter.getEpis() != null)
                        epis.addAll(this.frEpiAdapter.getEpis());
                    epis.add(frEpi);
                    this.frEpiAdapter.setEpis(epis);
                    this.frEpiAdapter.notifyDataSetChanged();
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_EPC:
                // Only RESULT_CANCELED stops here, whereas the risk-factor and EPI cases require
                // RESULT_OK before going on.
                if (resultCode == RESULT_CANCELED) return;
                try {
                    // EPC ids are UUIDs carried as strings, so the extra is turned back into a
                    // UUID before the lookup.
                    UUID idEpc = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));
                    Dao<Epc, UUID> daoEpc = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epc.class);
                    Epc epc = daoEpc.queryForId(idEpc);
                    CondicaoAmbientalFatorRiscoEpc frEpc = new CondicaoAmbientalFatorRiscoEpc();
                    frEpc.setId(UuidGenerator.getInstance().generate());
                    frEpc.setCondicaoAmbientalFatorRisco(this.registro);
                    frEpc.setEpc(epc);
                    DaoManager.createDao(daoEpc.getConnectionSource(), CondicaoAmbientalFatorRiscoEpc.class).create(frEpc);
                    List<CondicaoAmbientalFatorRiscoEpc> epcs = new ArrayList<>(this.frEpcAdapter.getEpcs());
                    epcs.add(frEpc);
                    this.frEpcAdapter.setEpcs(epcs);
                    // The new row is appended at the end, so its position is size minus one; with
                    // two EPCs already listed the list grows to 3 and position 2 is announced.
                    this.frEpcAdapter.notifyItemInserted(epcs.size() - 1);
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtFatorRisco) {
            Intent it = new Intent(this, SearchableFatorRiscoActivity.class);
            // Passes on the id array this screen itself was started with, under the same extra
            // key, to the risk-factor search.
            it.putExtra("parametro_ids_registros_selecionados", getIntent().getLongArrayExtra("parametro_ids_registros_selecionados"));
            startActivityForResult(it, Preferencias.REQUEST_CODE_PESQUISA_FATOR_RISCO);
        } else if (v.getId() == R.id.ckQuantitativo) {
            // When ticked, the fields are refilled from the values already stored in registro,
            // written with String.valueOf rather than through the mask's format as carregarCampos
            // does.
            if (this.ckQuantitativo.isChecked()) {
                this.txtIntensidade.setText(this.registro != null && this.registro.getIntensidadeConcentracao() != null ? String.valueOf(this.registro.getIntensidadeConcentracao()) : "");
                this.txtLimiteTolerancia.setText(this.registro != null && this.registro.getLimiteTolerancia() != null ? String.valueOf(registro.getLimiteTolerancia()) : "");
                this.txtTecnica.setText(this.registro != null ? this.registro.getTecnicaMedicao() : "");
            } else {
                // When unticked, the spinner goes back to the first unit and the text fields are
                // blanked; since position 0 is still a selection, salvar will store the first
                // unit's code.
                spUnidadeMedida.setSelection(0);
                this.txtIntensidade.setText("");
                this.txtLimiteTolerancia.setText("");
                this.txtTecnica.setText("");
            }
            this.spUnidadeMedida.setVisibility(this.ckQuantitativo.isChecked() ? View.VISIBLE : View.GONE);
            this.tvUnidadeMedida.setVisibility(this.ckQuantitativo.isChecked() ? View.VISIBLE : View.GONE);
            this.tilIntensidade.setVisibility(this.ckQuantitativo.isChecked() ? View.VISIBLE : View.GONE);
            // Tolerance visibility depends on the risk-factor code, not on the checkbox, so it is
            // only recomputed when a risk factor is set.
            if (this.registro.getFatorRisco() != null) {
                this.tilLimiteTolerancia.setVisibility(Arrays.asList("01.18.001", "02.01.014").contains(this.registro.getFatorRisco().getCodigo()) ? View.VISIBLE : View.GONE);
            }
            this.tilTecnica.setVisibility(this.ckQuantitativo.isChecked() ? View.VISIBLE : View.GONE);
        } else if (v.getId() == R.id.txtEpi) {
            Intent it = new Intent(this, SearchableEpiEmpregadorActivity.class);
            // Collects the ids of the EPIs already linked, one per adapter row, and sends them to
            // the EPI search under the shared selected-ids key.
            long[] idsEpis = new long[frEpiAdapter.getItemCount()];
            for (int i = 0; i < frEpiAdapter.getItemCount(); i++) {
                idsEpis[i] = (frEpiAdapter.getEpis().get(i).getEpi().getId());
            }
            it.putExtra("parametro_ids_registros_selecionados", idsEpis);
            startActivityForResult(it, Preferencias.REQUEST_CODE_PESQUISA_EPI);
        } else if (v.getId() == R.id.txtEpc) {
            Intent it = new Intent(this, SearchableEpcActivity.class);
            // Same as the EPI case, but EPC ids are UUIDs and are sent as strings.
            String[] idsEpcs = new String[frEpcAdapter.getItemCount()];
            for (int i = 0; i < frEpcAdapter.getItemCount(); i++) {
                idsEpcs[i] = Funcoes.getStringUUID(frEpcAdapter.getEpcs().get(i).getEpc().getId());
            }
            it.putExtra("parametro_ids_registros_selecionados", idsEpcs);
            startActivityForResult(it, Preferencias.REQUEST_CODE_PESQUISA_EPC);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_cadastro_condicao_ambiental_fator_risco;
        super.onCreate(savedInstanceState);
        this.txtFatorRisco = findViewById(R.id.txtFatorRisco);
        this.txtFatorRisco.setOnClickListener(this);
        this.tilDescricao = findViewById(R.id.tilDescricao);
        this.txtDescricao = findViewById(R.id.txtDescricao);
        this.llAnaliseAgenteNocivo = findViewById(R.id.llAnaliseAgenteNocivo);
        this.ckQuantitativo = findViewById(R.id.ckQuantitativo);
        this.ckQuantitativo.setOnClickListener(this);
        this.tilIntensidade = findViewById(R.id.tilIntensidade);
        this.txtIntensidade = findViewById(R.id.txtIntensidade);
        // The same watcher is added to both numeric fields, so they share one mask configuration.
        this.mascaraDouble = new MascaraDouble(10, 4);
        this.txtIntensidade.addTextChangedListener(mascaraDouble);
        this.tilLimiteTolerancia = findViewById(R.id.tilLimiteTolerancia);
        this.txtLimiteTolerancia = findViewById(R.id.txtLimiteTolerancia);
        this.txtLimiteTolerancia.addTextChangedListener(mascaraDouble);
        this.spUnidadeMedida = (AppCompatSpinner) findViewById(R.id.spUnidadeMedida);
        try {
            QueryBuilder<UnidadeMedida, ?> query = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), UnidadeMedida.class).queryBuilder();
            // Only units whose excluidoEm is null are loaded, sorted by codigo ascending, and this
            // order is what the spinner positions map to.
            query.where().isNull("excluidoEm");
            unidadesMedida = query.orderBy("codigo", true).query();
        } catch (SQLException e) {
            // On failure unidadesMedida remains null and is still passed to the adapter builder
            // below.
            Crashlytics.logException(e);
        }
        ArrayAdapter adapter = Funcoes.preencheArrayAdapterFiltro(this, unidadesMedida);
        this.spUnidadeMedida.setAdapter(adapter);
        this.spUnidadeMedida.setOnItemSelectedListener(this);
        this.tvUnidadeMedida = (TextView) findViewById(R.id.tvUnidadeMedida);
        this.tilTecnica = findViewById(R.id.tilTecnica);
        this.txtTecnica = findViewById(R.id.txtTecnica);
        this.scEpcEficaz = findViewById(R.id.scEpcEficaz);
        this.scEpiEficaz = findViewById(R.id.scEpiEficaz);
        this.scMedidaProtecaoColetiva = findViewById(R.id.scMedidaProtecaoColetiva);
        this.scCondicaoFuncionamento = findViewById(R.id.scCondicaoFuncionamento);
        this.scUsoIninterrupto = findViewById(R.id.scUsoIninterrupto);
        this.scPrazoValidade = findViewById(R.id.scPrazoValidade);
        this.scPeriodicidadeTroca = findViewById(R.id.scPeriodicidadeTroca);
        this.scHigienizacao = findViewById(R.id.scHigienizacao);
        this.txtEpc = findViewById(R.id.txtEpc);
        this.txtEpc.setOnClickListener(this);
        this.rvEpc = findViewById(R.id.rvEpc);
        // Both adapters start without rows; carregarCampos fills them for an existing record.
        this.frEpcAdapter = new CondicaoAmbientalFatorRiscoEpcAdapter(this);
        this.rvEpc.setAdapter(frEpcAdapter);
        this.rvEpc.setLayoutManager(new LinearLayoutManager(this));
        this.rvEpc.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        this.txtEpi = findViewById(R.id.txtEpi);
        this.txtEpi.setOnClickListener(this);
        this.rvEpi = findViewById(R.id.rvEpi);
        this.frEpiAdapter = new CondicaoAmbientalFatorRiscoEpiAdapter(this);
        this.rvEpi.setAdapter(frEpiAdapter);
        this.rvEpi.setLayoutManager(new LinearLayoutManager(this));
        this.rvEpi.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        setTitle(R.string.fator_de_risco);
        // Must run after every view and adapter above is bound, because it writes to all of them.
        carregarCampos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item is offered only when a record object exists, which carregarCampos sets
        // for both new and loaded records unless its lookup fails or finds nothing.
        if (registro != null)
            getMenuInflater().inflate(R.menu.excluir, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spUnidadeMedida:
                if (position < 0) onNothingSelected(parent);
                this.tvUnidadeMedida.setVisibility(View.VISIBLE);
                // Indexes unidadesMedida directly with the spinner position, which works because
                // the adapter was built from that same list in the same order.
                this.tvUnidadeMedida.setText(unidadesMedida.get((position)).getDescricao());
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        switch (parent.getId()) {
            case R.id.spUnidadeMedida:
                // Clears and hides the unit description label when the spinner has no selection.
                this.tvUnidadeMedida.setText("");
                this.tvUnidadeMedida.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than delete are handed to the base class unchanged.
        if (item.getItemId() != R.id.menu_excluir) return super.onOptionsItemSelected(item);
        // If the logged-in user lacks Permissao.CONDICAO_AMBIENTAL_ALTERAR, the method returns
        // false and no confirmation dialog is shown.
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.CONDICAO_AMBIENTAL_ALTERAR))
            return false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.confirmacao_exclusao)
                .setMessage("Tem certeza que deseja excluir este agente nocivo e todos registros ligados a ele?")
                .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion happens only on the positive button; the negative button has no
                        // listener and just closes the dialog.
                        excluir();
                    }
                })
                .setNegativeButton(R.string.nao, null);
        builder.show();
        return true;
    }

    @Override
    protected void salvar() {
        try {
            // A risk factor is required; without one a message is shown and the screen stays open,
            // as it does when the description check fails.
            if (registro.getFatorRisco() == null) {
                Funcoes.mostrarMensagem(this, "Selecione um agente nocivo para este registro");
                return;
            }
            if (!validarDescricao()) return;
            registro.setDescricao(txtDescricao.getText().toString());
            // The checkbox means quantitative, so it is stored inverted: ticked gives qualitativo
            // false.
            registro.setQualitativo(!ckQuantitativo.isChecked());
            registro.setIntensidadeConcentracao(mascaraDouble.removerMascara(txtIntensidade.getText().toString()));
            registro.setLimiteTolerancia(mascaraDouble.removerMascara(txtLimiteTolerancia.getText().toString()));
            // The unit code is written only when the spinner has a selection; otherwise registro
            // keeps whatever unit it already had.
            if (this.spUnidadeMedida.getSelectedItemPosition() >= 0) {
                UnidadeMedida um = (UnidadeMedida) this.spUnidadeMedida.getSelectedItem();
                registro.setUnidadeMedida(um.getCodigo());
            }
            registro.setTecnicaMedicao(txtTecnica.getText().toString());
            registro.setEpcEficaz(scEpcEficaz.isChecked());
            registro.setEpiEficaz(scEpiEficaz.isChecked());
            registro.setMedidaProtecaoColetiva(scMedidaProtecaoColetiva.isChecked());
            registro.setCondicaoFuncionamento(scCondicaoFuncionamento.isChecked());
            registro.setUsoIninterrupto(scUsoIninterrupto.isChecked());
            registro.setPrazoValidade(scPrazoValidade.isChecked());
            registro.setPeriodicidadeTroca(scPeriodicidadeTroca.isChecked());
            registro.setHigienizacao(scHigienizacao.isChecked());
            Dao<CondicaoAmbientalFatorRisco, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalFatorRisco.class);
            // createOrUpdate covers both paths: a new record carries the UUID generated in
            // novoRegistro, a loaded one its stored id.
            dao.createOrUpdate(registro);
            setResult(RESULT_OK);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        // finish also runs after a failed save, in which case RESULT_OK is never set.
        finish();
    }

    private void carregarCampos() {
        // When the extra yields no UUID, the screen is treated as creating a new record.
        UUID idCondicaoAmbientalFatorRisco = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_condicao_ambiental_fator_risco"));
        if (idCondicaoAmbientalFatorRisco == null) {
            novoRegistro();
            return;
        }
        try {
            registro = DaoManager.<Dao<CondicaoAmbientalFatorRisco, UUID>, CondicaoAmbientalFatorRisco>createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalFatorRisco.class).queryForId(idCondicaoAmbientalFatorRisco);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        List<CondicaoAmbientalFatorRiscoEpc> epcs = new ArrayList<>();
        List<CondicaoAmbientalFatorRiscoEpi> epis = new ArrayList<>();

        // If the lookup found nothing or failed, registro stays null, both lists are set empty and
        // no field is filled.
        if (this.registro == null) {
            this.frEpcAdapter.setEpcs(epcs);
            this.frEpcAdapter.notifyDataSetChanged();
            this.frEpiAdapter.setEpis(epis);
            this.frEpiAdapter.notifyDataSetChanged();
            return;
        }

        // Shown as "code - name" here, while onActivityResult writes only the name, so the field
        // text differs between a loaded and a newly picked risk factor.
        this.txtFatorRisco.setText(String.format("%s - %s", this.registro.getFatorRisco().getCodigo(), this.registro.getFatorRisco().getNome()));
        this.txtDescricao.setText(registro.getDescricao());
        // This early return also skips the switches and the EPC and EPI lists, which then keep
        // their layout defaults and empty adapters.
        if (this.registro.getFatorRisco().getNomeGrupo().toLowerCase(Locale.ROOT).contains("ausência")) {
            this.llAnaliseAgenteNocivo.setVisibility(View.GONE);
            return;
        }
        this.llAnaliseAgenteNocivo.setVisibility(View.VISIBLE);
        this.ckQuantitativo.setChecked(!registro.isQualitativo());
        // Intensity is formatted without a null check, while the tolerance value is formatted only
        // when it is non-null and is otherwise left blank.
        this.txtIntensidade.setText(mascaraDouble.format(registro.getIntensidadeConcentracao()));
        this.txtLimiteTolerancia.setText(registro.getLimiteTolerancia() != null ? mascaraDouble.format(registro.getLimiteTolerancia()) : "");
        this.txtTecnica.setText(registro.getTecnicaMedicao());
        // A probe object holding only the stored unit code is searched for with indexOf, so the
        // match relies on how UnidadeMedida.equals compares two units.
        UnidadeMedida um = new UnidadeMedida();
        um.setCodigo(this.registro.getUnidadeMedida());
        this.spUnidadeMedida.setSelection(unidadesMedida.indexOf(um));
        this.spUnidadeMedida.setVisibility(this.ckQuantitativo.isChecked() ? View.VISIBLE : View.GONE);
        this.tvUnidadeMedida.setVisibility(this.ckQuantitativo.isChecked() ? View.VISIBLE : View.GONE);
        this.tilIntensidade.setVisibility(this.ckQuantitativo.isChecked() ? View.VISIBLE : View.GONE);
        this.tilLimiteTolerancia.setVisibility(Arrays.asList("01.18.001", "02.01.014").contains(registro.getFatorRisco().getCodigo()) ? View.VISIBLE : View.GONE);
        this.tilTecnica.setVisibility(this.ckQuantitativo.isChecked() ? View.VISIBLE : View.GONE);
        this.scEpcEficaz.setChecked(registro.isEpcEficaz());
        this.scEpiEficaz.setChecked(registro.isEpiEficaz());
        this.scMedidaProtecaoColetiva.setChecked(registro.isMedidaProtecaoColetiva());
        this.scCondicaoFuncionamento.setChecked(registro.isCondicaoFuncionamento());
        this.scUsoIninterrupto.setChecked(registro.isUsoIninterrupto());
        this.scPrazoValidade.setChecked(registro.isPrazoValidade());
        this.scPeriodicidadeTroca.setChecked(registro.isPeriodicidadeTroca());
        this.scHigienizacao.setChecked(registro.isHigienizacao());
        // The related EPC rows are read through a closeable iterator; closing happens in finally
        // so the cursor is released even if reading throws, and a failure while closing is only
        // logged.
        CloseableIterator<CondicaoAmbientalFatorRiscoEpc> iteratorFrEpc = registro.getEpcs().closeableIterator();
        try {
            while (iteratorFrEpc.hasNext()) {
                epcs.add(iteratorFrEpc.next());
            }
        } finally {
            try {
                iteratorFrEpc.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        this.frEpcAdapter.setEpcs(epcs);
        this.frEpcAdapter.notifyDataSetChanged();
        // EPI rows are gathered the same way as the EPC rows above.
        CloseableIterator<CondicaoAmbientalFatorRiscoEpi> iteratorFrEpi = registro.getEpis().closeableIterator();
        try {
            while (iteratorFrEpi.hasNext()) {
                epis.add(iteratorFrEpi.next());
            }
        } finally {
            try {
                iteratorFrEpi.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        this.frEpiAdapter.setEpis(epis);
        this.frEpiAdapter.notifyDataSetChanged();
    }

    private void excluir() {
        try {
            Dao<CondicaoAmbientalFatorRisco, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbientalFatorRisco.class);
            // Deletes the record row through its DAO; finish below runs even when this throws,
            // without RESULT_OK.
            dao.delete(this.registro);
            setResult(RESULT_OK);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        finish();
    }

    private void novoRegistro() {
        // The parent id comes from its own intent extra; the new record gets a fresh UUID and that
        // parent, and if the parent query throws registro stays null.
        UUID idCondicaoAmbiental = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_condicao_ambiental"));
        try {
            CondicaoAmbiental condicaoAmbiental = DaoManager.<Dao<CondicaoAmbiental, UUID>, CondicaoAmbiental>createDao(BaseHelper.getInstance().getConnectionSource(), CondicaoAmbiental.class).queryForId(idCondicaoAmbiental);
            this.registro = new CondicaoAmbientalFatorRisco();
            this.registro.setId(UuidGenerator.getInstance().generate());
            this.registro.setCondicaoAmbiental(condicaoAmbiental);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    private boolean validarDescricao() {
        // Valid when the description is optional or the field text is not empty; the result and
        // the error string are handed to Funcoes.validarCampo, whose return value decides whether
        // salvar goes on.
        boolean valido = !registro.isDescricaoObrigatoria() || !txtDescricao.getText().toString().equals("");
        return Funcoes.validarCampo(tilDescricao, R.string.erro_descricao_obrigatoria, valido);
    }

}
