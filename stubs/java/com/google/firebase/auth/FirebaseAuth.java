/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry).
 * A sign-in service is not rebuilt: this plain stand-in keeps its accounts on the device and issues the
 * unsigned tokens that the backend replacement in stubs/server reads. Only the members the app calls.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final SharedPreferences contas;
    private FirebaseUser currentUser;
    TaskCompletionSource<AuthResult> pendingProviderSignIn;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        contas = app.getApplicationContext().getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE);
        currentUser = carregar(contas.getString("atual", null));
    }

    public static synchronized FirebaseAuth getInstance() {
        // One per FirebaseApp, as the real one.
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseAuth(FirebaseApp.getInstance());
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * No format or strength check is made here, so a malformed e-mail or a short password is
     * stored and signed in, whereas Firebase rejects a malformed address and a password under six
     * characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (semRede()) {
            return Tasks.forException(erroDeRede());
        }
        if (contas.contains(chave(email))) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, null, EmailAuthProvider.PROVIDER_ID);
        salvar(user, hash(password));
        return entrar(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (semRede()) {
            return Tasks.forException(erroDeRede());
        }
        FirebaseUser user = carregar(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        if (!senhaConfere(email, password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return entrar(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (semRede()) {
            return Tasks.forException(erroDeRede());
        }
        if (!contas.contains(chave(email))) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        // No e-mail can be sent from here: the account is only confirmed to exist.
        return Tasks.forResult(null);
    }

    /**
     * Always null in this stub, as if no provider sign-in were under way, while Firebase returns
     * the still-pending task of a provider sign-in started earlier.
     */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    /**
     * The browser sign-in of an identity provider: ProviderSignInActivity asks for the account's e-mail.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        pendingProviderSignIn = new TaskCompletionSource<>();
        activity.startActivity(new Intent(activity, ProviderSignInActivity.class)
                .putExtra(ProviderSignInActivity.EXTRA_PROVIDER, provider.getProviderId()));
        return pendingProviderSignIn.getTask();
    }

    public void signOut() {
        currentUser = null;
        contas.edit().remove("atual").apply();
    }

    /**
     * Sign-in through an identity provider (Google, SSO): the account is created at its first sign-in.
     */
    Task<AuthResult> signInWithProvider(String providerId, String email) {
        FirebaseUser user = carregar(email);
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, null, providerId);
            salvar(user, null);
        }
        return entrar(user);
    }

    private Task<AuthResult> entrar(FirebaseUser user) {
        currentUser = user;
        contas.edit().putString("atual", user.getEmail()).apply();
        return Tasks.forResult(new AuthResult(user));
    }

    boolean senhaConfere(String email, String password) {
        return hash(password).equals(contas.getString(chave(email) + ":senha", null));
    }

    void salvar(FirebaseUser user, String hashSenha) {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", user.getUid()).put("email", user.getEmail()).put("nome", user.getDisplayName()).put("provedor", user.getProviderId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        SharedPreferences.Editor editor = contas.edit().putString(chave(user.getEmail()), json.toString());
        if (hashSenha != null) {
            editor.putString(chave(user.getEmail()) + ":senha", hashSenha);
        }
        editor.apply();
    }

    void excluir(FirebaseUser user) {
        contas.edit().remove(chave(user.getEmail())).remove(chave(user.getEmail()) + ":senha").apply();
        if (user == currentUser) {
            signOut();
        }
    }

    private FirebaseUser carregar(String email) {
        String valor = email == null ? null : contas.getString(chave(email), null);
        if (valor == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(valor);
            return new FirebaseUser(json.getString("uid"), json.getString("email"), json.optString("nome", null), json.getString("provedor"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The service is reached over the network: without one, its calls fail (a kept session stays). */
    private boolean semRede() {
        ConnectivityManager rede = (ConnectivityManager) app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ativa = rede.getActiveNetworkInfo();
        return ativa == null || !ativa.isConnected();
    }

    private static FirebaseNetworkException erroDeRede() {
        return new FirebaseNetworkException("A network error (such as timeout, interrupted connection or unreachable host) has occurred.");
    }

    private static String chave(String email) {
        return "conta:" + email.trim().toLowerCase();
    }

    private static String hash(String senha) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(senha.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
