/*
 * Screen that registers a new user and sends it to the server. onCreate binds the form, creates
 * the Usuario held in the usuario field, and fixes the employer when the logged-in client is not
 * the principal one; otherwise tapping the employer field opens a search whose result is loaded
 * from the local database in onActivityResult. salvar validates every field, copies the form into
 * usuario and hands it to UsuarioService with this activity as the ApiInterface. The service's
 * callbacks show messages, and a SUCESSO status closes the screen with RESULT_OK.
 */
package br.com.ixvetor.nr18.acao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.SearchableEmpregadorActivity;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.TransferenciaContext;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;

import retrofit2.Response;

public class CadastroUsuarioActivity extends BaseActivityCadastro implements View.OnClickListener, ApiInterface {

	/**
	 * Created in onCreate, so it must exist before onActivityResult or salvar touch it; its
	 * cliente is set in onCreate or by the employer search, the rest only in salvar.
	 */
	private Usuario usuario;
	private TextInputEditText txtFuncao;
	private TextInputEditText txtNome;
	private TextInputEditText txtLogin;
	private TextInputEditText txtSenha;
	private TextInputLayout tilNome;
	private TextInputLayout tilFuncao;
	private TextInputLayout tilLogin;
	private TextInputLayout tilSenha;
	private TextInputLayout tilEmail;
	private TextInputEditText txtEmail;
	private TextInputLayout tilEmpregador;
	private TextInputEditText txtEmpregador;
	/**
	 * Built in the constructor so it already exists when onCreate attaches it to txtLogin.
	 */
	private MeuOnFocusChangeListener meuOnFocusChangeListener;
	private boolean novo = false;
	private TextInputEditText txtCelular;
	private TextInputLayout tilCelular;

	public CadastroUsuarioActivity() {
		meuOnFocusChangeListener = new MeuOnFocusChangeListener();
	}

	/**
	 * Each check puts the validarCampo call before "&& bValido", so it still runs after an earlier
	 * failure and every invalid field shows its error at once. For example, an empty password
	 * fails the empty check, then the length check (0 < 8).
	 */
	private boolean validarCampos() {

		boolean bValido = Funcoes.validarCampo(tilEmpregador, R.string.erro_empregador_invalido,
				!txtEmpregador.getText().toString().equals(""));

		bValido = Funcoes.validarCampo(tilNome, R.string.erro_nome_invalido,
				!txtNome.getText().toString().equals("")) && bValido;

		bValido = Funcoes.validarCampo(tilFuncao, R.string.erro_funcao_invalida,
				!txtFuncao.getText().toString().equals("")) && bValido;

		// The login must be non-empty and match the Android e-mail address pattern, the same rule
		// as the e-mail field.
		bValido = Funcoes.validarCampo(tilLogin, R.string.erro_login_invalido,
				(!txtLogin.getText().toString().equals("") &&
						Patterns.EMAIL_ADDRESS.matcher(txtLogin.getText()).matches())) && bValido;

		bValido = Funcoes.validarCampo(tilEmail, R.string.erro_email_invalido,
				(!txtEmail.getText().toString().equals("") &&
						Patterns.EMAIL_ADDRESS.matcher(txtEmail.getText()).matches())) && bValido;

		bValido = Funcoes.validarCampo(tilSenha, R.string.erro_senha_invalida,
				!txtSenha.getText().toString().equals("")) && bValido;

		bValido = Funcoes.validarCampo(tilSenha, R.string.erro_tamanho_senha_invalida,
				txtSenha.getText().length() >= 8) && bValido;

		bValido = Funcoes.validarCampo(tilCelular, R.string.erro_celular_invalido, Funcoes.verificarValidadeNumeroCelularComDDI(txtCelular.getText().toString())) && bValido;

		// An empty string from verificarSenhaUsuario means the password passes; any other text is
		// used as the error message.
		String erroSenha =  Usuario.verificarSenhaUsuario(String.valueOf(txtSenha.getText()));

		bValido = Funcoes.validarCampo(tilSenha, erroSenha, (erroSenha.isEmpty())) && bValido;

		return bValido;
	}

	@Override
	public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao status, String valor) {
		// Messages are dispatched for every status, but only SUCESSO closes the screen and reports
		// RESULT_OK to the caller.
		ApiResultDispatcher.dispatchStatus(this, tipoOperacao, status, valor);

		if (StatusOperacao.SUCESSO.equals(status)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 326: request code of the employer search
		if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_EMPREGADOR){
			// Only RESULT_OK is handled; a cancelled search leaves the previous employer
			// unchanged.
			switch (resultCode) {
				case Activity.RESULT_OK:
					// The search returns the client's id as a string in the "idPesquisa" extra.
					// That id is looked up in the Cliente table through an ORMLite DAO.
					UUID idCliente = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));
					try {
						Cliente cliente = DaoManager.<com.j256.ormlite.dao.Dao<Cliente, UUID>, Cliente>createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class)
								.queryForId(idCliente);
						// Shown as "name (email)", the same format onCreate uses for the fixed
						// employer.
						txtEmpregador.setText(String.format("%s (%s)",cliente.getNome(), cliente.getEmail()));
						usuario.setCliente(cliente);
					} catch (SQLException ex) {
						// On a database error the failure is only logged, and both the field and
						// usuario keep their earlier employer.
						Crashlytics.logException(ex);
					}

					break;
				default:
					break;
			}
		}
	}

	public void onClick(View v) {
		// The employer field opens a search screen instead of taking typed text. Its choice comes
		// back in onActivityResult.
		if (v.getId() == R.id.txtEmpregador) {
			startActivityForResult(new Intent(this, SearchableEmpregadorActivity.class), Preferencias.REQUEST_CODE_PESQUISA_EMPREGADOR);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the layout is already chosen when BaseActivityCadastro's
		// onCreate runs.
		contentView = R.layout.activity_cadastro_usuario;
		super.onCreate(savedInstanceState);

		txtFuncao = (TextInputEditText) findViewById(R.id.txtFuncao);
		txtNome = (TextInputEditText) findViewById(R.id.txtNome);
		txtLogin = (TextInputEditText) findViewById(R.id.txtLogin);
		txtSenha = (TextInputEditText) findViewById(R.id.txtSenha);
		// Gives password feedback on every edit, using the same rule validarCampos applies at save
		// time.
		txtSenha.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable s){
				String erroSenha = Usuario.verificarSenhaUsuario(txtSenha.getText().toString());
				Funcoes.validarCampo(tilSenha, erroSenha, erroSenha.isEmpty());
			}

			public void beforeTextChanged (CharSequence s,int start,int count, int after){
			}

			public void onTextChanged (CharSequence s,int start,int before,int count){
			}

		});

		tilNome = (TextInputLayout) findViewById(R.id.tilNome);
		tilFuncao = (TextInputLayout) findViewById(R.id.tilFuncao);
		tilLogin = (TextInputLayout) findViewById(R.id.tilLogin);
		tilSenha = (TextInputLayout) findViewById(R.id.tilSenha);
		tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
		txtEmail = (TextInputEditText) findViewById(R.id.txtEmail);
		txtCelular = (TextInputEditText) findViewById(R.id.txtCelular);
		txtCelular.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		tilCelular = (TextInputLayout) findViewById(R.id.tilCelular);

		tilEmpregador = (TextInputLayout) findViewById(R.id.tilEmpregador);
		txtEmpregador = (TextInputEditText) findViewById(R.id.txtEmpregador);
		
		// When the login field loses focus, its text is copied into the e-mail field.
		txtLogin.setOnFocusChangeListener(meuOnFocusChangeListener);
		usuario = new Usuario();
		txtEmpregador.setOnClickListener(this);

		// A client that is not the principal one can only register users for itself. The employer
		// is fixed to that client and the field disabled, so the search cannot be opened.
		if(!Moblean.getClienteLogado().isClientePrincipal()){
			usuario.setCliente(Moblean.getClienteLogado());
			txtEmpregador.setText(String.format("%s (%s)",Moblean.getClienteLogado().getNome(),Moblean.getClienteLogado().getEmail()));
			txtEmpregador.setEnabled(false);
		}
	}

	@Override
	public void onError(Throwable t, Response response) {
		// A null Throwable means the server answered with an error response. Its body text is
		// shown, and the status message is used if the body cannot be read.
		if(t == null){
			try {
				Funcoes.mostrarMensagem(this, response.errorBody().string());
			} catch (IOException e) {
				Funcoes.mostrarMensagem(this, response.message());
			}
		}else{
			Funcoes.mostrarMensagem(this, t.getMessage());
		}
	}

	private class MeuOnFocusChangeListener implements View.OnFocusChangeListener {
		public void onFocusChange(View v, boolean hasFocus) {
			// Any text already in the e-mail field is overwritten each time the login field loses
			// focus while non-empty.
			if (!hasFocus) {
				if (!Strings.isNullOrEmpty(txtLogin.getText().toString()))
					txtEmail.setText(txtLogin.getText());
			}
		}
	}

	@Override
	protected void salvar() {
		// Invalid input stops here and leaves usuario untouched. The errors are already shown on
		// the fields.
		if(!validarCampos()){
			return;
		}

		// A fresh UUID is generated on every save attempt, including a retry after a failed one.
		usuario.setId(UuidGenerator.getInstance().generate());
		usuario.setNome(txtNome.getText().toString());
		usuario.setCargo(txtFuncao.getText().toString());
		usuario.setLogin(txtLogin.getText().toString());
		usuario.setEmail(txtEmail.getText().toString());
		usuario.setSenha(txtSenha.getText().toString());

		// An empty phone number is stored as null rather than as an empty string.
		if(Strings.isNullOrEmpty(txtCelular.getText().toString())) {
			usuario.setCelular(null);
		}else{
			usuario.setCelular(txtCelular.getText().toString());
		}

		try{
			// The result is reported back through this activity's ApiInterface callbacks; an
			// exception thrown here is logged and a generic failure message shown.
			new UsuarioService().inserir(this,usuario);
		}catch (Exception ex){
			Crashlytics.logException(ex);
			Funcoes.mostrarMensagem(this, R.string.falha_cadastro);
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		// Returns a Context derived from this activity by TransferenciaContext, not the activity
		// itself.
		return TransferenciaContext.asContext(this);
	}

	@Override
	public void onProgress(int valor, String mensagem) {
		// Progress updates from the service are passed to the shared dispatcher.
		ApiResultDispatcher.handleProgress(this, valor, mensagem);
	}

	@Override
	public void onResult(String valor) {
		// Result text from the service is shown to the user as a message.
		Funcoes.mostrarMensagem(this,valor);
	}

}
