/*
 * Lets the logged-in user redeem a promotional code, typed in or prefilled from the launching
 * intent's "utm_content" extra. onCreate wires the button to onClick, which logs an analytics
 * event, hides the keyboard and then calls ativarCodigoPromocional. That method sends the code and
 * the user's id through PromocaoAPI. A progress bar stays visible until one of the Retrofit
 * callbacks hides it. A success response shows a confirmation, while error responses and transport
 * failures are passed to the shared BaseAPI handlers.
 */
package br.com.ixvetor.nr18.promocao;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import com.google.android.material.textfield.TextInputEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IndicacaoActivity extends BaseActivity implements View.OnClickListener {

    private TextInputEditText txtCodigo;
    private ProgressBar progressBar;
    /**
     * Holds the most recent request; each click that passes validation replaces it with a new
     * call.
     */
    private Call<Void> callPutPromocao;

    private void ativarCodigoPromocional() {
        // Only a truly empty field is rejected; a code made of spaces passes this check and is
        // sent as is.
        if (txtCodigo.getText().toString().isEmpty()) {
            Funcoes.mostrarMensagem(this, "Digite um código promocional");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // The code goes into the URL path and the logged-in user's id becomes the request body,
        // per PromocaoAPI.setPromocao.
        callPutPromocao = BaseAPI.getClient().create(PromocaoAPI.class).setPromocao(
                txtCodigo.getText().toString(), Moblean.getUsuarioLogado().getId()
        );
        // enqueue runs the request asynchronously, and Retrofit on Android delivers the callbacks
        // on the main thread, so the views can be touched directly there.
        callPutPromocao.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressBar.setVisibility(View.GONE);
                // Retrofit reports HTTP error statuses through onResponse rather than onFailure,
                // so a non-2xx reply must be caught here before the success message.
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(IndicacaoActivity.this, response);
                    return;
                }

                Funcoes.mostrarMensagem(IndicacaoActivity.this, "Código promocional adicionado com sucesso! Em breve teremos vantagens pra você");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Network or conversion errors land here; the progress bar must be hidden on this
                // path too or it would spin forever.
                progressBar.setVisibility(View.GONE);
                BaseAPI.handleOnFailure(IndicacaoActivity.this, t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAtivarCodigo) {
            MyFirebaseAnalytics.logEventoFirebase("evt_indicacao_ativou");
            InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.txtCodigo.getWindowToken(), 0);
            ativarCodigoPromocional();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is chosen through the inherited contentView field before super.onCreate, and
        // every findViewById below runs after it.
        contentView = R.layout.activity_indicacao;
        super.onCreate(savedInstanceState);

        layout = findViewById(R.id.layout);

        Button btnAtivarCodigo = findViewById(R.id.btnAtivarCodigo);
        btnAtivarCodigo.setOnClickListener(this);

        txtCodigo = findViewById(R.id.txtCodigo);
        progressBar = findViewById(R.id.progressBar);

        setTitle("Indicação");
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle("Código Promocional");

        // Referral path: when the screen is opened with a "utm_content" extra, that value prefills
        // the field and is logged, but the user still has to press the button to activate it.
        if (getIntent().hasExtra("utm_content")) {
            String codigoPromocional = getIntent().getStringExtra("utm_content");
            txtCodigo.setText(codigoPromocional);
            MyFirebaseAnalytics.logEventoFirebase(
                    "evt_codigo_promocional", "codigo_promocional", codigoPromocional
            );
            Funcoes.mostrarMensagem(this, "Você fez seu cadastro a partir de uma indicação.\nClique no botão e ative seu código promocional");
        }
        // Keeps the soft keyboard closed when the screen opens, even though the layout has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
