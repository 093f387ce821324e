/*
 * Runs a FirebaseUI sign-in screen with Google as the only provider and reports the outcome to the
 * caller as RESULT_OK or RESULT_CANCELED before finishing. onCreate records whether it is being
 * recreated from saved state, then goes through solicitarLogin to createSignInIntent. That method
 * registers this activity as the result callback and launches the sign-in only on a fresh start.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.utils.Funcoes;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUIActivity extends AppCompatActivity implements ActivityResultCallback<FirebaseAuthUIAuthenticationResult> {

    private ActivityResultLauncher<Intent> signInLauncher;
    /**
     * True when onCreate received saved state, meaning a sign-in flow was already launched before
     * recreation.
     */
    private boolean restaurado;

    private SignInClient oneTapClient;
    private BeginSignInRequest signInRequest;
    public void createSignInIntent() {
        // Create and launch sign-in intent

        oneTapClient = Identity.getSignInClient(this);
        // Builds a request that asks for a Google ID token, offers only accounts already
        // authorized, and auto-selects when exactly one fits.
        signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(getString(R.string.default_web_client_id))
                        // Only accounts already authorized in the app.
                        .setFilterByAuthorizedAccounts(true)
                        .build())
                .setAutoSelectEnabled(true)
                .build();



        // registerForActivityResult has to be called before the activity reaches the started
        // state, which is why this runs from the onCreate path. This activity is passed as the
        // callback.
        signInLauncher = registerForActivityResult(new FirebaseAuthUIActivityResultContract(),
                this);

        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add(
                new AuthUI.IdpConfig.GoogleBuilder().build());


            // The intent enables Smart Lock for both credentials and hints, and applies the app
            // logo, theme, and terms and privacy links.
            Intent signInIntent = AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setIsSmartLockEnabled(true, true)
                    .setAvailableProviders(providers)
                    .setLogo(R.drawable.logo)
                    .setTheme(R.style.AppBaseTheme)
                    .setTosAndPrivacyPolicyUrls("https://app.example/termo-de-servico/",
                            "https://app.example/aviso-de-privacidade/")
                    .build();
            // After recreation the flow is not launched again. The launcher registered again above
            // still delivers the result of the earlier launch.
            if (!restaurado) {
                signInLauncher.launch(signInIntent);
            }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_ui);
        restaurado = savedInstanceState != null;


        solicitarLogin();
    }

    @Override
    public void onActivityResult(FirebaseAuthUIAuthenticationResult result) {
        IdpResponse response = result.getIdpResponse();

        if (result.getResultCode() == Activity.RESULT_OK) {
            // Successfully signed in
            setResult(Activity.RESULT_OK);
            finish();
        } else {


            // A null IdpResponse with a non-OK code means the user left the flow, so the caller
            // just gets a cancel.
            if (response == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                // Sign in failed: log the error code and show the message.
                Log.e(Moblean.PACOTE_MOBLEAN, "onSignInResult: " + response.getError().getErrorCode());

                // The provider's error message is shown to the user, and the caller receives a
                // cancel.
                Funcoes.mostrarMensagem(this, response.getError().getMessage());
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    private void solicitarLogin() {
        createSignInIntent();
    }
}
