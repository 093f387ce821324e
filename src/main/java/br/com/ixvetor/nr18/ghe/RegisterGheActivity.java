package br.com.ixvetor.nr18.ghe;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Create/edit form of a GHE of the selected establishment: name, description, environments
 * (sectors, picked with request code 318) and roles (picked with request code 330). Without an
 * "id_ghe" extra a new GHE is created. Saving returns RESULT_OK.
 */
public class RegisterGheActivity extends BaseActivityCadastro {

    private Ghe ghe;

    private TextInputLayout tilNome;
    private TextInputEditText txtNome;
    private TextInputEditText txtDescricao;

    private GheEnvironmentAdapter environmentAdapter;
    private GheRoleAdapter roleAdapter;

    private void carregarCampos() {
        UUID id = Funcoes.getValorUUID(getIntent().getStringExtra("id_ghe"));

        List<GheAmbiente> ambientes = new ArrayList<>();
        List<GheFuncao> funcoes = new ArrayList<>();

        if (id != null) {
            try {
                Dao<Ghe, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ghe.class);
                ghe = dao.queryForId(id);
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }
        }

        if (ghe == null) {
            ghe = new Ghe();
            ghe.setId(UuidGenerator.getInstance().generate());
            ghe.setEstabelecimento(Moblean.getProjetoSelecionado());
        } else {
            // Copied out of the lazy collections so the screen edits plain lists until saving.
            if (ghe.getAmbientes() != null) {
                ambientes.addAll(ghe.getAmbientes());
            }
            if (ghe.getFuncoes() != null) {
                funcoes.addAll(ghe.getFuncoes());
            }
        }

        txtNome.setText(ghe.getNome());
        txtDescricao.setText(ghe.getDescricao());

        environmentAdapter.setGheEnvironments(ambientes);
        environmentAdapter.notifyDataSetChanged();
        roleAdapter.setGheRoles(funcoes);
        roleAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK || data == null || data.getStringArrayExtra("idsPesquisa") == null) {
            return;
        }

        try {
            if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_AMBIENTE) {
                Dao<Setor, UUID> setorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
                // The placeholder row is dropped; setGheEnvironments appends a new one at the end.
                List<GheAmbiente> ambientes = new ArrayList<>();
                for (GheAmbiente gheAmbiente : environmentAdapter.getGheEnvironments()) {
                    if (gheAmbiente.getAmbiente() != null) {
                        ambientes.add(gheAmbiente);
                    }
                }
                for (String idSetor : data.getStringArrayExtra("idsPesquisa")) {
                    Setor setor = setorDao.queryForId(Funcoes.getValorUUID(idSetor));
                    if (setor != null) {
                        ambientes.add(new GheAmbiente(ghe, setor));
                    }
                }
                environmentAdapter.setGheEnvironments(ambientes);
                environmentAdapter.notifyDataSetChanged();

            } else if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_FUNCAO) {
                Dao<OcupacaoProjeto, UUID> funcaoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), OcupacaoProjeto.class);
                List<GheFuncao> funcoes = new ArrayList<>();
                for (GheFuncao gheFuncao : roleAdapter.getGheRoles()) {
                    if (gheFuncao.getFuncao() != null) {
                        funcoes.add(gheFuncao);
                    }
                }
                for (String idFuncao : data.getStringArrayExtra("idsPesquisa")) {
                    OcupacaoProjeto funcao = funcaoDao.queryForId(Funcoes.getValorUUID(idFuncao));
                    if (funcao != null) {
                        funcoes.add(new GheFuncao(ghe, funcao));
                    }
                }
                roleAdapter.setGheRoles(funcoes);
                roleAdapter.notifyDataSetChanged();
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.register_ghe_activity;
        super.onCreate(savedInstanceState);

        tilNome = findViewById(R.id.tilNome);
        txtNome = findViewById(R.id.txtNome);
        txtDescricao = findViewById(R.id.txtDescricao);

        RecyclerView rvAmbientes = findViewById(R.id.rvAmbientes);
        environmentAdapter = new GheEnvironmentAdapter(this);
        rvAmbientes.setAdapter(environmentAdapter);
        rvAmbientes.setLayoutManager(new LinearLayoutManager(this));
        rvAmbientes.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rvAmbientes.setNestedScrollingEnabled(false);

        RecyclerView rvFuncoes = findViewById(R.id.rvFuncoes);
        roleAdapter = new GheRoleAdapter(this);
        rvFuncoes.setAdapter(roleAdapter);
        rvFuncoes.setLayoutManager(new LinearLayoutManager(this));
        rvFuncoes.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rvFuncoes.setNestedScrollingEnabled(false);

        setTitle("GHE");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getIntent().hasExtra("id_ghe") ? "Alteração" : "Novo registro");
        }

        carregarCampos();
    }

    @Override
    protected void salvar() throws SQLException {
        String nome = txtNome.getText() != null ? txtNome.getText().toString().trim() : "";
        if (!Funcoes.validarCampo(tilNome, "Informe o nome do GHE", !nome.isEmpty())) {
            return;
        }

        ghe.setNome(nome);
        ghe.setDescricao(txtDescricao.getText() != null ? txtDescricao.getText().toString() : "");
        // Every save stamps the version and marks the record as changed.
        ghe.setVersao(System.currentTimeMillis());
        ghe.setExportado(false);

        Dao<Ghe, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ghe.class);
        dao.createOrUpdate(ghe);

        // Rewrites the stored links: the empty rows used as "add" placeholders are skipped.
        ghe.set_ambientes(environmentAdapter.getGheEnvironments());
        ghe.set_funcoes(roleAdapter.getGheRoles());

        setResult(RESULT_OK);
        finish();
    }
}
