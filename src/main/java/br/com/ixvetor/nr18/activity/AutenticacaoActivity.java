/*
 * Runs the sign-in and sign-up screen: it switches which fields and buttons are visible for
 * registration, e-mail registration and login, and starts Firebase authentication by e-mail and
 * password, by a Google flow in FirebaseUIActivity, or by a browser OAuth provider chosen through
 * SSOActivity. Every sign-in that succeeds ends in loginByFirebaseUser, which refreshes the ID
 * token on AsyncTask's serial executor and then either loads the local Usuario when offline or
 * runs AsyncTaskLogin, whose result flows through onResultLogin to PrincipalActivity. Token state
 * lives in the default SharedPreferences keys token, token_timestamp and token_vencido, which the
 * public static refreshToken and desativarToken also update.
 */
package br.com.ixvetor.nr18.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.util.Map;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.cliente.ClienteParametroService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.login.LoginService;
import br.com.ixvetor.nr18.usuario.CadastroService;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.j256.ormlite.dao.DaoManager;

public class AutenticacaoActivity extends BaseActivity implements View.OnLongClickListener, View.OnClickListener, OnSuccessListener<AuthResult>, OnFailureListener {

    /**
     * Static so the static refreshToken methods can use it; it is assigned only in onCreate, so
     * refreshToken() relies on onCreate having run at least once in the process.
     */
    private static FirebaseAuth auth;
    private ImageView imgLogo;
    private TextView tvTitulo;
    private Button btnCadastroEmail;
    private Button btnCadastroGoogle;
    private Button btnCadastroSSO;
    private TextView tvJaTenhoCadastro;
    private Button btnLoginEmail;
    private Button btnCadastrarEmail;
    private TextView tvOuContinue;
    private Button btnLoginGoogle;
    private Button btnLoginSSO;
    private TextView tvNaoTenhoCadastro;
    private TextView tvEsqueciMinhaSenha;
    private TextInputLayout tilNome;
    private TextInputEditText txtNome;
    private TextInputLayout tilLogin;
    private TextInputEditText txtLogin;
    private TextInputLayout tilSenha;
    private TextInputEditText txtSenha;

    /**
     * Binds the views and routes their clicks to onClick, then starts the login path at once if
     * Firebase still holds a signed-in user. The form shown depends on the default
     * SharedPreferences: with no entries the registration choices appear, and with any entry the
     * login form appears.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_autenticacao;
        super.onCreate(savedInstanceState);
        imgLogo = findViewById(R.id.imgLogo);
        imgLogo.setOnLongClickListener(this);
        layout = findViewById(R.id.layout);
        tvTitulo = findViewById(R.id.tvTitulo);
        // Field btnCadastroEmail is bound to view id btnCadastrarEmail, while field
        // btnCadastrarEmail is bound to id btnCadastrar; onClick dispatches on the ids, not on
        // these field names.
        btnCadastroEmail = findViewById(R.id.btnCadastrarEmail);
        btnCadastroEmail.setOnClickListener(this);
        btnCadastroGoogle = findViewById(R.id.btnCadastrarGoogle);
        btnCadastroGoogle.setOnClickListener(this);
        btnCadastroSSO = findViewById(R.id.btnCadastrarSSO);
        btnCadastroSSO.setOnClickListener(this);
        tvJaTenhoCadastro = findViewById(R.id.tvJaTenhoCadastro);
        tvJaTenhoCadastro.setOnClickListener(this);
        btnLoginEmail = findViewById(R.id.btnLoginEmail);
        btnLoginEmail.setOnClickListener(this);
        btnCadastrarEmail = findViewById(R.id.btnCadastrar);
        btnCadastrarEmail.setOnClickListener(this);
        tvOuContinue = findViewById(R.id.tvOuContinue);
        btnLoginGoogle = findViewById(R.id.btnLoginGoogle);
        btnLoginGoogle.setOnClickListener(this);
        btnLoginSSO = findViewById(R.id.btnLoginSSO);
        btnLoginSSO.setOnClickListener(this);
        tvNaoTenhoCadastro = findViewById(R.id.tvNaoTenhoCadastro);
        tvNaoTenhoCadastro.setOnClickListener(this);
        tvEsqueciMinhaSenha = findViewById(R.id.tvEsqueciMinhaSenha);
        tvEsqueciMinhaSenha.setOnClickListener(this);
        tilNome = findViewById(R.id.tilNome);
        txtNome = findViewById(R.id.txtNome);
        tilLogin = findViewById(R.id.tilLogin);
        txtLogin = findViewById(R.id.txtLogin);
        tilSenha = findViewById(R.id.tilSenha);
        txtSenha = findViewById(R.id.txtSenha);
        auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // The form setup below still runs after this call, because online login finishes
        // asynchronously, and offline login starts PrincipalActivity without finishing this
        // activity.
        if (user != null) {
            loginByFirebaseUser(user);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> infoLogin = preferences.getAll();
        // getAll returns every stored key, so any preference at all, not only the token keys,
        // switches the screen to the login form.
        if (infoLogin.isEmpty()) {
            mostrarCamposCadastro();
        } else {
            mostrarCamposLogin();
        }
    }

    /**
     * Returning true consumes the long press on the logo; a long press on any other view returns
     * false and is not handled here.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.imgLogo) {
            startActivity(new Intent(AutenticacaoActivity.this, ConfiguracaoActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Takes the address from the login field and, only after the user accepts the confirmation
     * dialog, asks Firebase to send a reset link. Nothing is sent if the address fails
     * emailInvalido or the user picks the negative button.
     */
    private void alterarSenha() {
        String email = txtLogin.getText().toString().trim();
        if (emailInvalido(email)) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(String.format("Ao aceitar redefinir a senha, um link será enviado para o email %s para gerar uma nova, deseja prosseguir?", email));
        dialog.setPositiveButton(R.string.sim_e_enviar, (dialog1, which) -> {
            // Passing this activity ties the listener to its lifecycle, so the Tasks API drops the
            // callback if the activity stops before Firebase answers.
            auth.sendPasswordResetEmail(email).addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, String.format("E-mail de redefinição de senha enviado para %s", email));
                } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, "Este usuário não existe em nossa base");
                } else {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, task.getException().getLocalizedMessage());
                }
            });
        });
        dialog.setNegativeButton(R.string.nao_e_voltar, null);
        dialog.show();
    }

    /**
     * Validates e-mail, then password, then name, stopping at the first failure so only one
     * message shows. On success it sets the Firebase display name and hands the new user to
     * AsyncTaskCadastro, labelled with the method mail.
     */
    private void cadastrarEmailSenha() {
        String email = txtLogin.getText().toString().trim();
        if (emailInvalido(email)) {
            return;
        }
        String senha = txtSenha.getText().toString();
        if (senhaInvalida(senha)) {
            return;
        }
        String nome = txtNome.getText().toString().trim();
        if (nomeInvalido(nome)) {
            return;
        }
        Funcoes.mostrarMensagem(AutenticacaoActivity.this, "Iniciando cadastro da sua conta");
        auth.createUserWithEmailAndPassword(email, senha).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = auth.getCurrentUser();
                    Task<Void> profileRequest = user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(nome).build());
                    // AsyncTask.execute uses this same SERIAL_EXECUTOR by default. This polling
                    // job, which checks once per second, therefore keeps AsyncTaskCadastro's
                    // doInBackground from starting until the profile update completes. Its
                    // onPreExecute still runs right away.
                    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                        try {
                            while (!profileRequest.isComplete()) {
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) {
                            Crashlytics.logException(e);
                        }
                    });
                    new AsyncTaskCadastro("mail").execute(user);
                } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, "Não é possível criar este usuário pois ele já existe");
                } else {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, task.getException().getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Marks the stored token as expired, so the next loginByFirebaseUser forces a token refresh;
     * commit writes to disk synchronously before returning.
     */
    public static void desativarToken() {
        PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit().putBoolean("token_vencido", true).commit();
    }

    public static void deslogarESair(String mensagem) {
        // The message is shown only when it is non-empty and the call is on the main thread; from
        // a background thread it is skipped. Logout runs in every case.
        if (mensagem != null && !mensagem.isEmpty() && Looper.myLooper() == Looper.getMainLooper()) {
            Funcoes.mostrarMensagem(null, mensagem);
        }
        Moblean.logout();
    }

    /**
     * Returns true after telling the user when the text does not match Android's e-mail pattern;
     * an empty string also fails.
     */
    private boolean emailInvalido(String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Funcoes.mostrarMensagem(this, "Este login não é um endereço de e-mail. Verifique");
            return true;
        }
        return false;
    }

    private void irParaTelaPrincipal() {
        Intent intent = new Intent(AutenticacaoActivity.this, PrincipalActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if PrincipalActivity is already in the task, the
        // activities above it are cleared and that instance is reused instead of a new one being
        // stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shared end point of every sign-in path. A refresh is forced when no token is stored or the
     * stored one is marked expired. Offline, the user is looked up locally and handed straight to
     * onResultLogin; online, AsyncTaskLogin loads it through LoginService.
     */
    private void loginByFirebaseUser(FirebaseUser user) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        boolean forceRefresh = !preferences.contains("token") || preferences.getBoolean("token_vencido", false);
        // Queued on the serial executor that AsyncTask.execute also uses, so AsyncTaskLogin's
        // background work starts only after this token refresh completes. Example: with a stored,
        // unexpired token, forceRefresh is false and the refresh usually returns at the first
        // check.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> refreshToken(user, forceRefresh));
        if (!Conectividade.isConnected()) {
            Usuario usuario = new UsuarioService().localizarPorFirebaseUser(user);
            onResultLogin(usuario);
        } else {
            new AsyncTaskLogin().execute();
        }
    }

    /**
     * Uses the same validation order as registration, minus the name. Each Firebase failure type
     * maps to its own message, and success continues in loginByFirebaseUser.
     */
    private void loginEmailSenha() {
        String email = txtLogin.getText().toString().trim();
        if (emailInvalido(email)) {
            return;
        }
        String senha = txtSenha.getText().toString();
        if (senhaInvalida(senha)) {
            return;
        }
        Funcoes.mostrarMensagem(AutenticacaoActivity.this, getString(R.string.acessando_sua_conta));
        auth.signInWithEmailAndPassword(email, senha).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = auth.getCurrentUser();
                    loginByFirebaseUser(user);
                } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, "Este usuário não existe em nossa base");
                } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, "Usuário ou senha incorretos");
                } else if (task.getException() instanceof FirebaseTooManyRequestsException) {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, "Seu dispositivo foi bloqueado temporariamente pelo excesso de falhas. Tente novamente em instantes.");
                } else {
                    Funcoes.mostrarMensagem(AutenticacaoActivity.this, task.getException().getLocalizedMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_AUTENTICACAO_SSO:
                if (resultCode == RESULT_OK) {
                    signInBrowser(data.getStringExtra("id_provider"));
                }
                break;
            case Preferencias.REQUEST_CODE_AUTENTICACAO_GOOGLE:
            case Preferencias.REQUEST_CODE_AUTENTICACAO_EMAIL:
                if (resultCode == RESULT_OK) {
                    loginByFirebaseUser(auth.getCurrentUser());
                }
                break;
            default:
                Crashlytics.log("Request não implementado " + requestCode);
                break;
        }
    }

    /**
     * Each mostrarCampos method first hides everything through ocultarCampos and then shows only
     * its own set, so two forms never appear at once. This one shows the three registration
     * choices and the link to login.
     */
    private void mostrarCamposCadastro() {
        ocultarCampos();
        btnCadastroEmail.setVisibility(View.VISIBLE);
        btnCadastroGoogle.setVisibility(View.VISIBLE);
        btnCadastroSSO.setVisibility(View.VISIBLE);
        tvJaTenhoCadastro.setVisibility(View.VISIBLE);
        tvTitulo.setText(R.string.fazer_meu_cadastro_caps);
    }

    /**
     * E-mail registration form: name, login, password and the register button, plus the link back
     * to login.
     */
    private void mostrarCamposCadastroEmail() {
        ocultarCampos();
        tilNome.setVisibility(View.VISIBLE);
        tilLogin.setVisibility(View.VISIBLE);
        tilSenha.setVisibility(View.VISIBLE);
        btnCadastrarEmail.setVisibility(View.VISIBLE);
        tvJaTenhoCadastro.setVisibility(View.VISIBLE);
        tvTitulo.setText(R.string.novo_usuario_com_email_caps);
    }

    /**
     * Login form: e-mail and password, the Google and SSO buttons, and the links to registration
     * and password reset.
     */
    private void mostrarCamposLogin() {
        ocultarCampos();
        tilLogin.setVisibility(View.VISIBLE);
        tilSenha.setVisibility(View.VISIBLE);
        btnLoginEmail.setVisibility(View.VISIBLE);
        tvOuContinue.setVisibility(View.VISIBLE);
        btnLoginGoogle.setVisibility(View.VISIBLE);
        btnLoginSSO.setVisibility(View.VISIBLE);
        tvNaoTenhoCadastro.setVisibility(View.VISIBLE);
        tvEsqueciMinhaSenha.setVisibility(View.VISIBLE);
        tvTitulo.setText(R.string.acessar_minha_conta_caps);
    }

    /**
     * Dispatches on view id. Login and registration with Google share one flow, since both start
     * FirebaseUIActivity with action google.com. SSO registration only shows a message, while SSO
     * login starts SSOActivity for a result.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvJaTenhoCadastro) {
            mostrarCamposLogin();
        } else if (view.getId() == R.id.tvNaoTenhoCadastro) {
            mostrarCamposCadastro();
        } else if (view.getId() == R.id.tvEsqueciMinhaSenha) {
            alterarSenha();
        } else if (view.getId() == R.id.btnLoginEmail) {
            loginEmailSenha();
        } else if (view.getId() == R.id.btnLoginSSO) {
            startActivityForResult(new Intent(AutenticacaoActivity.this, SSOActivity.class), Preferencias.REQUEST_CODE_AUTENTICACAO_SSO);
        } else if (view.getId() == R.id.btnLoginGoogle || view.getId() == R.id.btnCadastrarGoogle) {
            Intent intent = new Intent(AutenticacaoActivity.this, FirebaseUIActivity.class);
            intent.setAction("google.com");
            startActivityForResult(intent, Preferencias.REQUEST_CODE_AUTENTICACAO_GOOGLE);
        } else if (view.getId() == R.id.btnCadastrarEmail) {
            mostrarCamposCadastroEmail();
        } else if (view.getId() == R.id.btnCadastrarSSO) {
            Funcoes.mostrarMensagem(AutenticacaoActivity.this, getString(R.string.mensagem_solicitacao_acesso_sso));
        } else if (view.getId() == R.id.btnCadastrar) {
            cadastrarEmailSenha();
        }
    }

    /**
     * Only null or empty fails. The caller trims first, so a name made only of spaces arrives
     * empty and fails.
     */
    private boolean nomeInvalido(String nome) {
        if (Strings.isNullOrEmpty(nome)) {
            Funcoes.mostrarMensagem(this, "Preencha o nome");
            return true;
        }
        return false;
    }

    /**
     * GONE rather than INVISIBLE, so hidden views also give up their layout space.
     */
    private void ocultarCampos() {
        btnCadastroEmail.setVisibility(View.GONE);
        btnCadastroGoogle.setVisibility(View.GONE);
        btnCadastroSSO.setVisibility(View.GONE);
        tvJaTenhoCadastro.setVisibility(View.GONE);
        tilNome.setVisibility(View.GONE);
        tilLogin.setVisibility(View.GONE);
        tilSenha.setVisibility(View.GONE);
        btnLoginEmail.setVisibility(View.GONE);
        btnCadastrarEmail.setVisibility(View.GONE);
        tvOuContinue.setVisibility(View.GONE);
        btnLoginGoogle.setVisibility(View.GONE);
        btnLoginSSO.setVisibility(View.GONE);
        tvNaoTenhoCadastro.setVisibility(View.GONE);
        tvEsqueciMinhaSenha.setVisibility(View.GONE);
    }

    /**
     * Publishes the user, its client and that client's principal client through Moblean in that
     * order, then loads the client parameter NOME_CONTROLE_DESVIOS and opens the main screen.
     * usuario and its getCliente() are dereferenced, so neither may be null here.
     */
    private void onResultLogin(Usuario usuario) {
        Moblean.setUsuarioLogado(usuario);
        Moblean.setClienteLogado(usuario.getCliente());
        Moblean.setClientePrincipal(usuario.getCliente().getClientePrincipal());
        Moblean.configurarCrashlytics();
        new ClienteParametroService(this).carregarUtilizandoClientePrincipalDoUsuario(ClienteParametro.NOME_CONTROLE_DESVIOS);
        irParaTelaPrincipal();
    }

    /**
     * Failure side of the browser OAuth task from signInBrowser; the error is only logged and no
     * message reaches the user.
     */
    @Override
    public void onFailure(@NonNull Exception e) {
        Crashlytics.logException(e);
        Log.e(Moblean.PACOTE_MOBLEAN, "onFailure: " + e.toString());
    }

    /**
     * Returns without work when nobody is signed in, when the stored token is younger than 3300000
     * ms, or when offline. A missing timestamp reads as 0, so the first call passes the age check.
     * Example: stored at t, a call at t plus 3000000 ms stops, while one at t plus 3400000 ms
     * proceeds. It blocks the calling thread until the token task completes.
     */
    public static void refreshToken() {
        FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        Long tempoToken = preferences.getLong("token_timestamp", 0L);
        // Token is renewed only after 55 minutes
        if (System.currentTimeMillis() - tempoToken < 3300000L) {
            return;
        }
        if (!Conectividade.isConnected()) {
            return;
        }
        // Committed before the refresh, so if the refresh fails the flag stays set and the next
        // loginByFirebaseUser also forces a refresh.
        if (!preferences.getBoolean("token_vencido", false)) {
            preferences.edit().putBoolean("token_vencido", true).commit();
        }
        refreshToken(currentUser, true);
    }

    /**
     * Polls the token task once per second on the calling thread. On success it logs the elapsed
     * time under a forced or a normal analytics event and stores the token, its time and a cleared
     * expired flag. Because of the polling, a reply that arrives after 300 ms is recorded as
     * roughly 1000 ms. Any failure is only logged, so the stored values stay as they were.
     */
    private static void refreshToken(FirebaseUser currentUser, boolean forceRefresh) {
        try {
            long start = System.currentTimeMillis();
            Task<GetTokenResult> tokenResult = currentUser.getIdToken(forceRefresh);
            while (!tokenResult.isComplete()) {
                Thread.sleep(1000);
            }
            long end = System.currentTimeMillis();
            long duracao = end - start;
            if (tokenResult.isSuccessful()) {
                if (forceRefresh) {
                    MyFirebaseAnalytics.logEventoFirebase("evt_refresh_token_forcado", "refresh_duracao_ms", String.valueOf(duracao));
                } else {
                    MyFirebaseAnalytics.logEventoFirebase("evt_refresh_token", "refresh_duracao_ms", String.valueOf(duracao));
                }
                String token = tokenResult.getResult().getToken();
                // Stored under the lock Moblean.logout signs out with: after a sign-out that came
                // while this refresh ran, the session stays cleared.
                synchronized (AutenticacaoActivity.class) {
                    if (auth.getCurrentUser() == null) {
                        return;
                    }
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit()
                            .putString("token", token)
                            .putLong("token_timestamp", System.currentTimeMillis())
                            .putBoolean("token_vencido", false)
                            .commit();
                }
            } else {
                // Rethrown so the task's failure reaches the catch below, the single place where
                // errors are logged.
                throw tokenResult.getException();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private boolean senhaInvalida(String senha) {
        // Firebase requires at least 6 characters for e-mail passwords, so the same minimum is
        // checked before any network call; length counts UTF-16 chars.
        if (Strings.isNullOrEmpty(senha) || senha.length() < 6) {
            Funcoes.mostrarMensagem(this, "A senha deve ter no mínimo 6 dígitos");
            return true;
        }
        return false;
    }

    /**
     * If Firebase still holds a pending browser sign-in, for example after this activity was
     * recreated while the browser was open, that task is reused instead of a second flow being
     * started. Both branches report to onSuccess and onFailure.
     */
    public void signInBrowser(String providerId) {
        OAuthProvider.Builder builder = OAuthProvider.newBuilder(providerId);
        Task<AuthResult> pendingResultTask = auth.getPendingAuthResult();
        if (pendingResultTask != null) {
            pendingResultTask
                    .addOnSuccessListener(this)
                    .addOnFailureListener(this);
        } else {
            auth.startActivityForSignInWithProvider(this, builder.build())
                    .addOnSuccessListener(this)
                    .addOnFailureListener(this);
        }
    }

    /**
     * Success side of the browser OAuth task; it continues with the now signed-in Firebase user.
     */
    @Override
    public void onSuccess(AuthResult authResult) {
        Log.i(Moblean.PACOTE_MOBLEAN, "onSuccess: " + authResult.toString());
        loginByFirebaseUser(auth.getCurrentUser());
    }

    /**
     * Loads the app user for the signed-in Firebase account through LoginService. mensagem is
     * written on the background thread and read in onPostExecute; a null result carries either the
     * not-found text or the exception message.
     */
    private class AsyncTaskLogin extends AsyncTask<Void, Void, Usuario> {

        private String mensagem;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Funcoes.mostrarMensagem(AutenticacaoActivity.this, "Aguardando login");
        }

        @Override
        protected Usuario doInBackground(Void[] params) {
            try {
                Usuario usuario = new LoginService().login();
                if (usuario != null) {
                    // ORMLite createOrUpdate inserts a row or updates the one with the same id, so
                    // repeated logins do not duplicate the user or its client.
                    DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Usuario.class).createOrUpdate(usuario);
                    DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cliente.class).createOrUpdate(usuario.getCliente());
                    return usuario;
                }
                mensagem = "Usuário não localizado. Entre em contato com nosso suporte técnico.";
            } catch (Exception e) {
                mensagem = e.getMessage() + ". Falha ao fazer login";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Usuario usuario) {
            super.onPostExecute(usuario);
            if (usuario != null) {
                onResultLogin(usuario);
                // Asks for the complementary registration when any of cargo, area of activity
                // or collaborator count is null or empty. The key carries the logged user's id, so
                // it is written after onResultLogin. It uses apply, so it is written asynchronously.
                if (usuario.getCargo() == null || usuario.getCargo().isEmpty() ||
                        usuario.getCliente().getAreaAtuacao() == null || usuario.getCliente().getAreaAtuacao().isEmpty() ||
                        usuario.getCliente().getNumeroColaborador() == null || usuario.getCliente().getNumeroColaborador().isEmpty()) {
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit()
                            .putBoolean(Preferencias.getSolicitarPreenchimentoComplementoCadastro(), true).apply();
                }
            } else {
                // On failure the message is shown and the token is marked expired, so the next
                // login attempt forces a fresh token.
                Funcoes.mostrarMensagem(AutenticacaoActivity.this, mensagem);
                desativarToken();
            }
        }
    }

    /**
     * Creates the app-side account for a newly created Firebase user; registrationMethod is used
     * only as the analytics label on success. If CadastroService throws, the Firebase user is
     * deleted so the e-mail can be registered again, and the exception is logged only when that
     * deletion succeeds.
     */
    private class AsyncTaskCadastro extends AsyncTask<FirebaseUser, Void, Usuario> {

        private String registrationMethod;
        private String mensagem;
        private FirebaseUser user;

        public AsyncTaskCadastro(String registrationMethod) {
            this.registrationMethod = registrationMethod;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Funcoes.mostrarMensagem(AutenticacaoActivity.this, "Aguardando login");
        }

        @Override
        protected Usuario doInBackground(FirebaseUser[] firebaseUsers) {
            user = firebaseUsers[0];
            try {
                return new CadastroService().cadastrarUsuario(AutenticacaoActivity.this, user);
            } catch (Exception e) {
                mensagem = e.getMessage() + ". Falha ao criar usuário";
                // The deletion runs asynchronously; doInBackground returns null without waiting
                // for it.
                user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Crashlytics.logException(e);
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Usuario usuario) {
            super.onPostExecute(usuario);
            if (usuario != null) {
                // Success reuses the login path with the same user; since a new install has no
                // stored token, that path forces a token refresh.
                Moblean.getInstance().logCompletedRegistrationEvent(registrationMethod);
                loginByFirebaseUser(user);
            } else {
                Funcoes.mostrarMensagem(AutenticacaoActivity.this, mensagem);
                desativarToken();
            }
        }
    }
}
