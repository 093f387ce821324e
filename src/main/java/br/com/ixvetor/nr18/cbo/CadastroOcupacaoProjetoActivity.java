/*
 * Edits one project occupation. It loads an existing record from the "idCadastro" extra or starts
 * a new one for the selected project, and lets the user pick a CBO occupation through a search
 * screen. It fills the occupational profile from local profile rows and fetches them from the
 * server when none are stored. The fetch path goes from carregarPerfilOcupacional(true) to
 * importarPerfisOcupacionaisServidor, whose callback stores the rows and calls
 * carregarPerfilOcupacional(false) again. The ocupacaoProjeto field is set in onCreate through
 * carregarCampos and then read by the menu, delete and salvar.
 */
package br.com.ixvetor.nr18.cbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.dao.BaseVersaoDao;
import br.com.ixvetor.onsafety.cbo.activity.SearchableOcupacaoActivity;
import br.com.ixvetor.onsafety.cbo.bean.Ocupacao;
import br.com.ixvetor.onsafety.cbo.dao.OcupacaoDao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CadastroOcupacaoProjetoActivity extends BaseActivityCadastro implements View.OnClickListener, DialogInterface.OnCancelListener {

    private ImageView btnBuscarCBO;
    private ImageView btnBuscarPerfil;
    private TextInputEditText txtCodigo;
    private TextInputEditText txtFuncao;
    private TextInputEditText txtPerfilOcupacional;
    private TextInputLayout tilCodigo;
    private TextInputLayout tilFuncao;
    /**
     * Record being edited; it is not null once carregarCampos has run, because a new one is
     * created when no id is given or nothing is found.
     */
    private OcupacaoProjeto ocupacaoProjeto;
    /**
     * Pending server request for profiles, kept so onCancel can cancel it when the user cancels
     * the progress dialog.
     */
    private Call<List<PerfilOcupacional>> callPerfilOcupacionalList;

    /**
     * True when carregarCampos had to create the record; salvar uses it only to choose the success
     * message.
     */
    private boolean novo = false;


    private void carregarCampos() {
        // An id that matches no stored row leaves ocupacaoProjeto null, which falls into the
        // new-record branch below.
        if (getIntent().hasExtra("idCadastro")) {
            UUID idOcupacaoProjeto = Funcoes.getValorUUID(getIntent().getStringExtra("idCadastro"));
            ocupacaoProjeto = (OcupacaoProjeto) new OcupacaoProjetoDao().localizarPorId(idOcupacaoProjeto);
        }

        if (ocupacaoProjeto == null) {

            ocupacaoProjeto = new OcupacaoProjeto();
            ocupacaoProjeto.setIdProjeto(Moblean.getIdProjetoSelecionado());
            novo = true;
        }
        txtFuncao.setText(ocupacaoProjeto.getDescricao());
        txtPerfilOcupacional.setText(ocupacaoProjeto.getPerfilOcupacional());
        txtCodigo.setText(ocupacaoProjeto.getCodigo());
    }

    /**
     * Builds the profile text from the rows stored for the typed code. importar decides what
     * happens when none are stored: true starts the server fetch and false shows a message, which
     * is how the fetch callback avoids starting another fetch.
     */
    private void carregarPerfilOcupacional(boolean importar) {
        // Stops on an empty code, or on one absent from the local CBO table, before any profile
        // lookup.
        if (!validarCodigo()) {
            return;
        }
        List<PerfilOcupacional> perfilOcupacionalList = new PerfilOcupacionalDao().listarPorCodigoOcupacao(txtCodigo.getText().toString());

        if (perfilOcupacionalList != null && !perfilOcupacionalList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (PerfilOcupacional perfilOcupacional : perfilOcupacionalList) {
                // A newline goes before every item except the first, so activities A and B give "*
                // A\n* B" with no trailing newline.
                if (!sb.toString().isEmpty()) {
                    sb.append("\n");
                }
                sb.append("* ");
                sb.append(perfilOcupacional.getNomeAtividade());
            }
            txtPerfilOcupacional.setText(sb.toString());
        } else {
            if (importar) {
                importarPerfisOcupacionaisServidor();
            } else {
                Funcoes.mostrarMensagem(this, "Não foi encontrado Perfil Ocupacional para a função selecionada.");
            }

        }
    }

    private void importarPerfisOcupacionaisServidor() {
        final ProgressDialog barraProgresso = new ProgressDialog(this);
        barraProgresso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        barraProgresso.setMessage("Carregando Perfil Ocupacional do servidor. Por favor, aguarde...");
        barraProgresso.setIndeterminate(true);
        // The dialog can be cancelled with back or by touching outside it; either way onCancel
        // cancels the pending call.
        barraProgresso.setCanceledOnTouchOutside(true);
        barraProgresso.setCancelable(true);
        barraProgresso.setOnCancelListener(this);
        barraProgresso.show();

        OcupacaoProjetoAPI ocupacaoProjetoAPI = BaseAPI.getClient().create(OcupacaoProjetoAPI.class);
        // The code is read from the field when the request starts; the callback reads the field
        // again when deleting local rows.
        callPerfilOcupacionalList = ocupacaoProjetoAPI.getPerfilOcupacionalList(txtCodigo.getText().toString());
        callPerfilOcupacionalList.enqueue(new Callback<List<PerfilOcupacional>>() {
            @Override
            public void onFailure(Call<List<PerfilOcupacional>> call, Throwable t) {
                BaseAPI.handleOnFailure(CadastroOcupacaoProjetoActivity.this, t);
                barraProgresso.dismiss();
            }

            @Override
            public void onResponse(Call<List<PerfilOcupacional>> call, Response<List<PerfilOcupacional>> response) {
                // On an unsuccessful response nothing is stored and the profile field is left
                // unchanged.
                if (!response.isSuccessful()) {
                    barraProgresso.dismiss();
                    BaseAPI.handleGenericResponse(CadastroOcupacaoProjetoActivity.this, response);
                } else {

                    List<PerfilOcupacional> perfilOcupacionalList = response.body();
                    // Local rows are replaced only when the server sent at least one. An empty or
                    // null body leaves them as they were, and the reload below then shows the
                    // not-found message.
                    if (perfilOcupacionalList != null && !perfilOcupacionalList.isEmpty()) {
                        barraProgresso.setMessage("Salvando Perfis Ocupacionais");
                        PerfilOcupacionalDao perfilOcupacionalDao = new PerfilOcupacionalDao();
                        // Deleting by code before inserting keeps one set of rows per code,
                        // instead of adding the server rows on top of old ones.
                        perfilOcupacionalDao.excluirPorCodigoOcupacao(txtCodigo.getText().toString());
                        perfilOcupacionalDao.inserirLote(perfilOcupacionalList);
                    }
                    // The flag is false here so that, if still no rows match the code, the user
                    // gets a message instead of another request.
                    carregarPerfilOcupacional(false);
                    barraProgresso.dismiss();
                }
            }
        });
    }

    /**
     * Checks, in order, that the code is filled and that the local CBO table holds at least one
     * occupation with it. The returned value comes from Funcoes.validarCampo, which receives false
     * for either failure and true when both checks pass.
     */
    private boolean validarCodigo() {
        if (txtCodigo.getText().toString().equals("")) {
            return Funcoes.validarCampo(tilCodigo, R.string.erro_codigo_vazio, false);
        } else if (new OcupacaoDao().listarPorCodigoCbo(txtCodigo.getText().toString()).isEmpty()){
            return Funcoes.validarCampo(tilCodigo, R.string.erro_codigo_cbo_invalido, false);
        }else{
            return Funcoes.validarCampo(tilCodigo, R.string.erro_codigo_cbo_invalido, true);
        }
    }

    /**
     * Only checks that the description is not empty.
     */
    private boolean validarFuncao() {
        boolean preenchido = !txtFuncao.getText().toString().equals("");
        return Funcoes.validarCampo(tilFuncao, R.string.erro_funcao_invalida, preenchido);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_PESQUISA_OCUPACAO:
                if (resultCode == Activity.RESULT_OK) {
                    // The search screen returns the chosen occupation's long id under
                    // "idPesquisa"; 0 is used when the extra is absent.
                    final Long idCbo = data.getLongExtra("idPesquisa", 0);
                    final Ocupacao ocupacao = new OcupacaoDao().localizarPorId(idCbo);
                    txtFuncao.setText(ocupacao.getDescricao());
                    // The description is always replaced. The code is written, and the profile
                    // cleared, when the code field is empty or holds a different code.
                    // The same code keeps its profile.
                    if ((txtCodigo.getText().toString().isEmpty()) || !(txtCodigo.getText().toString().equals(ocupacao.getCodigo()))) {
                        txtPerfilOcupacional.setText("");
                        txtCodigo.setText(ocupacao.getCodigo());
                    }
                }
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btnBuscarCBO) {
            txtFuncao.requestFocus();
            final Intent intent = new Intent(this, SearchableOcupacaoActivity.class);
            // The "query" extra this activity was started with is passed on to the search screen.
            intent.putExtra("query", getIntent().getStringExtra("query"));
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_OCUPACAO);
        } else if (view.getId() == R.id.btnBuscarPerfil) {
            // A filled profile is replaced only after the user confirms; an empty one is fetched
            // straight away.
            if (!txtPerfilOcupacional.getText().toString().isEmpty()) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("O perfil desta função já está preenchido")
                        .setMessage("Caso continue, o perfil ocupacional será substituido pelo padrão da CBO. Deseja continuar?")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                carregarPerfilOcupacional(true);
                            }
                        }).setNegativeButton(R.string.nao_e_voltar, null).show();
            } else {
                carregarPerfilOcupacional(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate; the findViewById calls below rely on the layout being in
        // place once super.onCreate returns.
        contentView = R.layout.activity_cadastro_ocupacao_projeto;
        super.onCreate(savedInstanceState);
        txtFuncao = (TextInputEditText) findViewById(R.id.txtFuncao);
        txtCodigo = (TextInputEditText) findViewById(R.id.txtCodigo);
        txtPerfilOcupacional = (TextInputEditText) findViewById(R.id.txtPerfilOcupacional);
        btnBuscarCBO = (ImageView) findViewById(R.id.btnBuscarCBO);
        btnBuscarCBO.setOnClickListener(this);
        btnBuscarPerfil = (ImageView) findViewById(R.id.btnBuscarPerfil);
        btnBuscarPerfil.setOnClickListener(this);
        tilFuncao = (TextInputLayout) findViewById(R.id.tilFuncao);
        tilCodigo = (TextInputLayout) findViewById(R.id.tilCodigo);
        // Runs last because it writes into the text fields found above.
        carregarCampos();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_ocupacao_projeto, menu);

        // The delete item is hidden while the record has no id.
        if (ocupacaoProjeto.getId() == null) {
            menu.findItem(R.id.menu_excluir).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_excluir:
                // Without the delete permission the method returns false and no dialog opens.
                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.TRABALHADOR_OCUPACAO_EXCLUIR)) {
                    return false;
                }

                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.confirmacao_exclusao)
                        .setMessage(R.string.alerta_excluir_registro)
                        .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Deletes by id. On success the caller gets RESULT_OK with the
                                    // launching intent; on any exception the user sees the message
                                    // and the caller gets RESULT_CANCELED. The screen closes in
                                    // both cases.
                                    new OcupacaoProjetoDao().excluir(ocupacaoProjeto.getId());
                                    setResult(Activity.RESULT_OK, getIntent());

                                } catch (Exception e) {
                                    Funcoes.mostrarMensagem(CadastroOcupacaoProjetoActivity.this, e.getMessage());
                                    setResult(Activity.RESULT_CANCELED, getIntent());

                                }
                                finish();
                            }
                        }).setNegativeButton(R.string.nao, null).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void salvar() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) Moblean.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(txtFuncao.getWindowToken(), 0);
        boolean valido = validarFuncao();
        // validarCodigo is the left operand so it always runs, even when the description failed,
        // and both fields can show their errors in one pass.
        valido = validarCodigo() && valido;
        if (!valido) {
            return;
        }
        BaseVersaoDao baseDao = new OcupacaoProjetoDao();
        ocupacaoProjeto.setDescricao(txtFuncao.getText().toString());
        ocupacaoProjeto.setCodigo(txtCodigo.getText().toString());
        ocupacaoProjeto.setPerfilOcupacional(txtPerfilOcupacional.getText().toString());

        // Each save stamps the version with the current time in milliseconds and clears the
        // exported flag, so an edited record is marked as not exported again.
        ocupacaoProjeto.setVersao(System.currentTimeMillis());
        ocupacaoProjeto.setExportado(false);

        baseDao.salvar(ocupacaoProjeto);
        if (novo) {
            Toast.makeText(getApplicationContext(), R.string.sucesso_cadastro, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.sucesso_alteracao, Toast.LENGTH_SHORT).show();
        }
        // The launching intent is returned as the result, so the caller gets back the same extras,
        // including idCadastro when it was given.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels the request started by importarPerfisOcupacionaisServidor when the progress
        // dialog is cancelled.
        callPerfilOcupacionalList.cancel();
    }

}
