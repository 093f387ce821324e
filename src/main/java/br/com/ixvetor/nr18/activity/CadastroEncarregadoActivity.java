/*
 * Form screen that creates, edits or marks as deleted an Encarregado record. onCreate binds the
 * fields, adds a CPF mask and live validators, then carregarCampos either loads the record named
 * by the "id_encarregado" extra into the fields or starts a new one with a fresh UUID. salvar
 * validates name, e-mail and role, copies the field values into the shared encarregado through
 * preencherObjeto and writes it with createOrUpdate. excluir sets a deletion date and updates the
 * same record. Both paths set versao to the current time and exportado to false, then finish the
 * screen.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MascaraCpfCnpj;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

public class CadastroEncarregadoActivity extends BaseActivityCadastro {
    private TextInputLayout tilNome;
    private TextInputLayout tilEmail;
    private TextInputLayout tilFuncao;
    private TextInputEditText txtNome;
    private TextInputEditText txtEmail;
    private TextInputEditText txtCpf;
    private TextInputEditText txtFuncao;
    // variaveis internas
    private Encarregado encarregado;

    // métodos locais

    /**
     * Método local que popula os objetos para edição/criação
     */
    private void carregarCampos(){

        // When the lookup finds nothing (for example, when no id extra is given), the screen
        // treats this as a new record.
        final UUID id = Funcoes.getValorUUID(getIntent().getStringExtra("id_encarregado"));
        final EncarregadoService encarregadoService = new EncarregadoService();

        // buscando o encarregado selecionado
        encarregado = encarregadoService.localizar(id);
        // testando se o encarregado não existe (cadastro)
        if(encarregado == null){
            encarregado = new Encarregado();
            // The key is generated up front so that createOrUpdate in salvar inserts a row under
            // this id.
            encarregado.setId(UuidGenerator.getInstance().generate());
        }else{
            // se o encarregado já existe
            // carregando os campos
            txtNome.setText(encarregado.getNome());
            txtEmail.setText(encarregado.getEmail());
            txtCpf.setText(encarregado.getCpf());
            txtFuncao.setText(encarregado.getFuncao());
        }
    }

    /**
     * Método local que exclui um encarregado
     */
    private void excluir() {
        // A soft delete: excluidoEm is set, and preencherObjeto also writes the current field
        // values into the row. On SQLException the error is logged and the screen still closes,
        // without setting a result.
        try {
            final Dao<Encarregado, UUID> encarregadoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class);
            encarregado.setExcluidoEm(new Date());
            preencherObjeto();
            encarregadoDao.update(encarregado);
            setResult(RESULT_OK, getIntent());
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        finish();
    }

    /**
     * Método local que popula o objeto Encarregado com informações
     */
    private void preencherObjeto(){
        // The record is bound to the currently selected project. Setting exportado to false and
        // versao to the current millis marks the record as changed.
        encarregado.setProjeto(Moblean.getProjetoSelecionado());
        encarregado.setNome(txtNome.getText().toString());
        encarregado.setEmail(txtEmail.getText().toString());
        encarregado.setCpf(txtCpf.getText().toString());
        encarregado.setFuncao(txtFuncao.getText().toString());
        encarregado.setExportado(false);
        encarregado.setVersao(System.currentTimeMillis());
    }

    /**
     * Método local usado para fazer a verificação do campo txtEmail enquanto está sendo digitado
     */
    private boolean validarEmail() {

        String email = txtEmail.getText().toString().replaceAll(" ", "");
        String[] emails = email.split(",");
        boolean emailValido = true;

        for (int i = 0; i < emails.length; i++) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emails[i]).matches()) {
                emailValido = false;
                break;
            }
        }

        emailValido = (txtEmail.getText().toString().equals("") || emailValido);

        return Funcoes.validarCampo(tilEmail, R.string.erro_email_invalido, emailValido);
    }

    /**
     * Método local usado para fazer a verificação do campo txtFuncao enquanto está sendo digitado
     */
    private boolean validarFuncao() {

        // Only an empty string fails, so a role made only of spaces counts as valid.
        final boolean funcaoValida = !txtFuncao.getText().toString().equals("");

        return Funcoes.validarCampo(tilFuncao, R.string.erro_funcao_invalida, funcaoValida);
    }

    /**
     * Método local usado para fazer a verificação do campo txtNome enquanto está sendo digitado
     */
    private boolean validarNome() {

        // Same rule as the role: only an empty string fails, so a name of only spaces is accepted.
        final boolean nomeValido = !txtNome.getText().toString().equals("");

        return Funcoes.validarCampo(tilNome, R.string.erro_nome_invalido, nomeValido);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.contentView = R.layout.activity_cadastro_encarregado;
        super.onCreate(savedInstanceState);

        setTitle(R.string.nome_pagina_cadastro_encarregado);

        // descricao dos campos
        txtNome = (TextInputEditText) findViewById(R.id.txtNome);
        txtEmail = (TextInputEditText) findViewById(R.id.txtEmail);
        txtCpf = (TextInputEditText) findViewById(R.id.txtCPF);
        // The CPF field is only masked to the ###.###.###-## shape and is never validated.
        txtCpf.addTextChangedListener(MascaraCpfCnpj.insert("###.###.###-##", txtCpf));
        txtFuncao = (TextInputEditText) findViewById(R.id.txtFuncao);

        // inicialização dos tils
        tilNome         = (TextInputLayout) findViewById(R.id.tilNome);
        tilEmail        = (TextInputLayout) findViewById(R.id.tilEmail);
        tilFuncao       = (TextInputLayout) findViewById(R.id.tilFuncao);

        // inicialização dos txts
        txtNome.addTextChangedListener(new MeuTextWatcher(txtNome));
        txtEmail.addTextChangedListener(new MeuTextWatcher(txtEmail));
        txtFuncao.addTextChangedListener(new MeuTextWatcher(txtFuncao));

        // carregando os campos
        carregarCampos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete option appears only when the record already exists in storage, so a new,
        // unsaved record has no delete menu.
        if (encarregado != null && new EncarregadoService().localizar(encarregado.getId()) != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.excluir, menu);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_excluir:
                // Deletion requires the ESTABELECIMENTO_ALTERAR permission; without it the item is
                // not handled and no dialog opens.
                if(!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, Permissao.ESTABELECIMENTO_ALTERAR)){
                    return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.confirmacao_exclusao)
                        .setMessage(R.string.alerta_excluir_registro)
                        .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                excluir();
                            }
                        })
                        .setNegativeButton(R.string.nao, null).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void salvar() throws SQLException {
        final InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the keyboard before validation so any error messages are visible.
        imm.hideSoftInputFromWindow(txtNome.getWindowToken(), 0);

        boolean camposValidos = true;

        // Each validator runs before it is combined with camposValidos, so every field shows its
        // error even after an earlier field has failed.
        camposValidos = (validarNome() && camposValidos) ? true : false;
        camposValidos = (validarEmail() && camposValidos) ? true : false;
        camposValidos = (validarFuncao() && camposValidos) ? true : false;

        // testando se os campos estão com informações válidas
        if(!camposValidos){
            return;
        }

        preencherObjeto();

        final Dao<Encarregado,UUID> encarregadoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class);
        // createOrUpdate inserts or updates by id; the returned status picks the toast, and only a
        // creation logs the analytics event.
        final Dao.CreateOrUpdateStatus statusCadastro = encarregadoDao.createOrUpdate(encarregado);

        if(statusCadastro.isCreated()){
            MyFirebaseAnalytics.logEventoFirebase("evt_enc_criou");
            Toast.makeText(getApplicationContext(), R.string.sucesso_cadastro, Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(getApplicationContext(), R.string.sucesso_alteracao, Toast.LENGTH_SHORT).show();
        }

        // The original intent is sent back as the result, so the caller receives the extras it
        // passed in.
        setResult(RESULT_OK, getIntent());
        finish();
    }


    // classes

    /**
     * Classe para monitorar um campo TextView para servir para diversos TextViews
     */
    private class MeuTextWatcher implements TextWatcher{

        // variaveis internas
        private View view;

        /**
         * Classe MeuTextWatcher
         *
         * @param view - A view a monitorar (Vários views podem usar a mesma classe)
         */
        private MeuTextWatcher(View view){
            // preenchendo as variaveis internas
            this.view = view;
        }


        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()){
                case R.id.txtNome:
                    validarNome();
                    break;
                case R.id.txtEmail:
                    validarEmail();
                    break;
                case R.id.txtFuncao:
                    validarFuncao();
                    break;
                default:
                    break;
            }
        }


    }

}
