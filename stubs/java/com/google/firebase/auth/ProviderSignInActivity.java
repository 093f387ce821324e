/*
 * Stand-in for the sign-in pages of the identity providers (Google through FirebaseUI, corporate SSO through
 * the browser), which can't be had here: a plain screen that asks for the provider account's e-mail and
 * signs it in with the FirebaseAuth stand-in. Part of the sign-in service stand-in; not the app's own code.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.TaskCompletionSource;

public class ProviderSignInActivity extends Activity {

    public static final String EXTRA_PROVIDER = "provider";

    private boolean concluido;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String provider = getIntent().getStringExtra(EXTRA_PROVIDER);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView titulo = new TextView(this);
        titulo.setText("Entrar com " + provider);
        EditText email = new EditText(this);
        email.setHint("E-mail da conta");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button entrar = new Button(this);
        entrar.setText("Entrar");
        Button cancelar = new Button(this);
        cancelar.setText("Cancelar");
        layout.addView(titulo);
        layout.addView(email);
        layout.addView(entrar);
        layout.addView(cancelar);
        setContentView(layout);

        entrar.setOnClickListener(v -> {
            String conta = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(conta).matches()) {
                email.setError("E-mail inválido");
                return;
            }
            // Only a well-formed e-mail is asked for here, and no password, unlike a real
            // provider's sign-in page, which makes the user prove they own the account.
            AuthResult resultado = FirebaseAuth.getInstance().signInWithProvider(provider, conta).getResult();
            concluir(resultado, null);
            setResult(RESULT_OK);
            finish();
        });
        cancelar.setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        if (!concluido && isFinishing()) {
            concluir(null, new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED", "The web operation was canceled by the user."));
        }
        super.onDestroy();
    }

    private void concluir(AuthResult resultado, Exception erro) {
        concluido = true;
        TaskCompletionSource<AuthResult> pendente = FirebaseAuth.getInstance().pendingProviderSignIn;
        FirebaseAuth.getInstance().pendingProviderSignIn = null;
        if (pendente == null) {
            return;
        }
        if (erro == null) {
            pendente.setResult(resultado);
        } else {
            pendente.setException(erro);
        }
    }
}
