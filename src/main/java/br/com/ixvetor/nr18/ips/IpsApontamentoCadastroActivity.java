package br.com.ixvetor.nr18.ips;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.terceiro.Terceiro;
import br.com.ixvetor.nr18.terceiro.TerceiroSearchableActivity;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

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

/**
 * Edit screen for one apontamento of an Ips: observed efetivos, positive flag, observed third
 * parties and the deviations found. A new apontamento ("parametro_id_ips" instead of "id") is
 * inserted as soon as the screen opens, so deviations and third parties can be linked to its id.
 * Leaving with back deletes it if the stored row does not pass validar.
 */
public class IpsApontamentoCadastroActivity extends BaseActivityCadastro implements View.OnClickListener {

    private IpsApontamento registro;

    private TextInputLayout tilEfetivos;
    private TextInputEditText txtEfetivos, txtTerceiro;
    private SwitchCompat swPositivo;
    private View llDesvios;

    private IpsApontamentoTerceiroAdapter terceiroAdapter;
    private IpsDesvioAdapter desvioAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.ips_apontamento_cadastro_activity;
        super.onCreate(savedInstanceState);

        tilEfetivos = findViewById(R.id.tilEfetivos);
        txtEfetivos = findViewById(R.id.txtEfetivos);

        swPositivo = findViewById(R.id.swPositivo);
        // A positive apontamento records no deviations, so their section is hidden.
        swPositivo.setOnCheckedChangeListener((buttonView, isChecked) -> llDesvios.setVisibility(isChecked ? View.GONE : View.VISIBLE));

        txtTerceiro = findViewById(R.id.txtTerceiro);
        txtTerceiro.setOnClickListener(this);

        RecyclerView rvTerceiros = findViewById(R.id.rvTerceiros);
        terceiroAdapter = new IpsApontamentoTerceiroAdapter(this);
        rvTerceiros.setAdapter(terceiroAdapter);
        rvTerceiros.setLayoutManager(new LinearLayoutManager(this));
        rvTerceiros.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvTerceiros.setNestedScrollingEnabled(false);

        llDesvios = findViewById(R.id.llDesvios);
        RecyclerView rvDesvios = findViewById(R.id.rvDesvios);
        desvioAdapter = new IpsDesvioAdapter(this);
        rvDesvios.setAdapter(desvioAdapter);
        rvDesvios.setLayoutManager(new LinearLayoutManager(this));
        rvDesvios.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvDesvios.setNestedScrollingEnabled(false);

        Button btnAdicionarDesvio = findViewById(R.id.btnAdicionarDesvio);
        btnAdicionarDesvio.setOnClickListener(this);

        setTitle("Apontamento");

        carregarCampos();
    }

    private void carregarCampos() {

        // Without an "id" extra, a new record is created instead of loaded.
        UUID id = Funcoes.getValorUUID(getIntent().getStringExtra("id"));
        if (id == null) {
            id = novoRegistro();
        }

        try {
            Dao<IpsApontamento, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class);
            registro = id != null ? dao.queryForId(id) : null;
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        // A failed or empty lookup leaves the form blank with empty lists.
        if (registro == null) {
            terceiroAdapter.setItens(new ArrayList<>());
            terceiroAdapter.notifyDataSetChanged();
            return;
        }

        txtEfetivos.setText(registro.getQtdeEfetivosObservados() != null ? registro.getQtdeEfetivosObservados().toString() : "");
        swPositivo.setChecked(registro.isPositivo());
        llDesvios.setVisibility(registro.isPositivo() ? View.GONE : View.VISIBLE);

        List<IpsApontamentoTerceiro> terceiros = new ArrayList<>();
        if (registro.getTerceiros() != null) {
            terceiros.addAll(registro.getTerceiros());
        }
        terceiroAdapter.setItens(terceiros);
        terceiroAdapter.notifyDataSetChanged();

        carregarDesvios();
    }

    /**
     * Reloads the deviations from the database, so edits made in IpsDesvioCadastroActivity and
     * their actions show up.
     */
    private void carregarDesvios() {
        if (registro == null) {
            return;
        }
        try {
            Dao<IpsDesvio, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsDesvio.class);
            QueryBuilder<IpsDesvio, UUID> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("idIpsApontamento", registro.getId());
            queryBuilder.orderBy("dataHoraApontamento", true);
            desvioAdapter.setItens(queryBuilder.query());
            desvioAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Inserts the new apontamento with 0 efetivos so it has a database row at once. Returns its id,
     * or null if it could not be written.
     */
    private UUID novoRegistro() {

        UUID idIps = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_ips"));

        try {
            Dao<Ips, UUID> daoIps = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);

            IpsApontamento apontamento = new IpsApontamento();
            apontamento.setId(UuidGenerator.getInstance().generate());
            apontamento.setIps(daoIps.queryForId(idIps));
            apontamento.setDataHora(new Date());
            apontamento.setQtdeEfetivosObservados(0);

            Dao<IpsApontamento, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class);
            dao.createOrUpdate(apontamento);

            return apontamento.getId();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    private void confirmarSaidaSemSalvar() {

        try {
            Dao<IpsApontamento, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class);
            // Checks the stored row, not the screen. Unsaved edits do not save the record from
            // deletion.
            IpsApontamento apontamentoBanco = registro != null ? dao.queryForId(registro.getId()) : null;

            boolean excluirAoVoltar = !validar(apontamentoBanco);

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Sair sem salvar").setMessage("Tem certeza que deseja sair sem salvar?" + (excluirAoVoltar ? " O registro será excluido pois não está minimamente preenchido" : ""))
                    .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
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

    private void excluir() {
        try {
            Dao<IpsApontamento, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class);
            dao.delete(registro);

            setResult(RESULT_OK);

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Delete is offered only when a record was loaded or created.
        if (registro != null) {
            getMenuInflater().inflate(R.menu.excluir, menu);
        }

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_excluir) {

            // Deleting needs the IPS_ALTERAR permission.
            if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.IPS_ALTERAR)) {
                return false;
            }

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirmacao_exclusao)
                    .setMessage("Tem certeza que deseja excluir este apontamento e todos registros ligados a ele?")
                    .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            excluir();
                        }
                    }).setNegativeButton(R.string.nao, null).show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void preencherObjeto() {
        // An empty field becomes null, which validarEfetivos rejects.
        registro.setQtdeEfetivosObservados(!txtEfetivos.getText().toString().isEmpty() ? Integer.parseInt(txtEfetivos.getText().toString()) : null);
        registro.setPositivo(swPositivo.isChecked());
    }

    @Override
    protected void salvar() {

        preencherObjeto();

        // Invalid input is not stored and the screen stays open.
        if (!validar(registro)) {
            return;
        }

        try {
            Dao<IpsApontamento, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsApontamento.class);
            dao.createOrUpdate(registro);

            setResult(RESULT_OK);

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        // Closes even when the write failed, but without RESULT_OK.
        finish();
    }

    /**
     * An apontamento needs its efetivos count, and someone observed: at least one efetivo or one
     * third party.
     */
    protected boolean validar(IpsApontamento registro) {
        boolean valido = registro != null && registro.getQtdeEfetivosObservados() != null
                && (registro.getQtdeEfetivosObservados() > 0 || (registro.getTerceiros() != null && !registro.getTerceiros().isEmpty()));
        return Funcoes.validarCampo(tilEfetivos, R.string.defina_a_quantidade_de_efetivos, valido);
    }

    @Override
    public void onBackPressed() {
        confirmarSaidaSemSalvar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 316 is the request code used when onClick opens TerceiroSearchableActivity.
        if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_TERCEIRO && resultCode == RESULT_OK) {
            try {
                UUID id = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));

                Dao<Terceiro, UUID> daoTerceiro = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Terceiro.class);
                Terceiro terceiro = daoTerceiro.queryForId(id);

                IpsApontamentoTerceiro apontamentoTerceiro = new IpsApontamentoTerceiro();
                apontamentoTerceiro.setId(UuidGenerator.getInstance().generate());
                apontamentoTerceiro.setIpsApontamento(registro);
                apontamentoTerceiro.setTerceiro(terceiro);
                // The link is stored immediately with 0 observed, then opened for editing.
                apontamentoTerceiro.setQtdeTerceirosObservados(0);

                DaoManager.createDao(daoTerceiro.getConnectionSource(), IpsApontamentoTerceiro.class).create(apontamentoTerceiro);

                List<IpsApontamentoTerceiro> terceiros = new ArrayList<>(terceiroAdapter.getItens());
                terceiros.add(apontamentoTerceiro);

                terceiroAdapter.setItens(terceiros);
                terceiroAdapter.notifyDataSetChanged();
                terceiroAdapter.editar(apontamentoTerceiro);

            } catch (SQLException e) {
                Crashlytics.logException(e);
            }

        } else if ((requestCode == Preferencias.REQUEST_CODE_CADASTRO_DESVIO || requestCode == Preferencias.REQUEST_CODE_CADASTRO_ACAO) && resultCode == RESULT_OK) {
            // 208 returns from IpsDesvioCadastroActivity and 204 from an action of a deviation.
            carregarDesvios();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txtTerceiro) {
            Intent intent = new Intent(this, TerceiroSearchableActivity.class);

            // Third parties already listed are not offered again.
            String[] ids = new String[terceiroAdapter.getItemCount()];
            for (int i = 0; i < terceiroAdapter.getItemCount(); i++) {
                if (terceiroAdapter.getItens().get(i).getTerceiro() != null) {
                    ids[i] = terceiroAdapter.getItens().get(i).getTerceiro().getId().toString();
                }
            }
            intent.putExtra("parametro_ids_registros_selecionados", ids);
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TERCEIRO);

        } else if (view.getId() == R.id.btnAdicionarDesvio && registro != null) {
            Intent intent = new Intent(this, IpsDesvioCadastroActivity.class);
            intent.putExtra("parametro_id_ips_apontamento", Funcoes.getStringUUID(registro.getId()));
            startActivityForResult(intent, Preferencias.REQUEST_CODE_CADASTRO_DESVIO);
        }
    }
}
