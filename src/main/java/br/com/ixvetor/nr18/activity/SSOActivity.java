/*
 * Asks for an email, checks its format and then queries LoginService on a background thread for
 * the identity provider configured for that email. A non-empty provider id is returned to the
 * calling screen as the "id_provider" extra with RESULT_OK, and the activity finishes. Otherwise
 * the error text is shown on the email field and the user stays on the screen.
 */
package br.com.ixvetor.nr18.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.login.LoginService;
import br.com.ixvetor.utils.Funcoes;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SSOActivity extends AppCompatActivity implements View.OnClickListener{

    /** Views declaradas */
    private TextInputLayout tilEmail;
    private TextInputEditText txtEmail;

    private ProgressBar pbProgresso;
    private Button btnContinuar;
    private Button btnVoltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso);

        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        txtEmail = (TextInputEditText) findViewById(R.id.txtEmail);

        btnContinuar = (Button) findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);

        btnVoltar = (Button) findViewById(R.id.btnVoltar);
        btnVoltar.setOnClickListener(this);

        pbProgresso = (ProgressBar) findViewById(R.id.pbProgresso);
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btnVoltar){
            onBackPressed();
        }else if(view.getId() == R.id.btnContinuar){
            String idm = txtEmail.getText().toString();
            // An invalid format shows email_invalido on the field and stops here, so no lookup
            // starts.
            boolean continuar = Funcoes.validarCampo(tilEmail, getString(R.string.email_invalido),
                    Patterns.EMAIL_ADDRESS.matcher(idm).matches());

            if(continuar){
                // Each valid tap starts a new lookup off the main thread.
                new SSOActivity.AsyncTaskVerificarSSO().execute(idm);
            }
        }
    }

    /** AsyncTask para verificar se o e-mail está configurado para SSO */
    private class AsyncTaskVerificarSSO extends AsyncTask<String, Void, String> {

        /**
         * Default error text for an email with no provider; a failed lookup replaces it with the
         * exception message.
         */
        private String mensagem = "Seu e-mail não está configurado para utilizar SSO";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbProgresso.setVisibility(View.VISIBLE);
            Funcoes.mostrarMensagem(SSOActivity.this, "Validando email para SSO");
        }

        @Override
        protected String doInBackground(String... strings) {
            String idProvider = null;
            try{
                idProvider = new LoginService().localizarSSO(strings[0]);
            }catch (Exception e){
                // After an exception idProvider stays null, so onPostExecute treats the email as
                // not SSO and shows this text.
                mensagem = e.getMessage() + ". Falha ao consultar SSO";
            }

            return idProvider;
        }
        @Override
        protected void onPostExecute(String idProvider) {
            super.onPostExecute(idProvider);
            pbProgresso.setVisibility(View.GONE);

            // A null or empty provider id both count as not configured for SSO.
            boolean isSSO = idProvider != null && !idProvider.isEmpty();

            // Marks the field with mensagem when not SSO.
            Funcoes.validarCampo(tilEmail, mensagem, isSSO);

            if(isSSO){
                Intent data = new Intent();
                data.putExtra("id_provider", idProvider);
                // The caller reads the provider id from the "id_provider" extra of this result
                // intent.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }



}
