/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry).
 * A sign-in service is not rebuilt: this plain stand-in keeps its accounts on the device and issues the
 * unsigned tokens that the backend replacement in stubs/server reads. Only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser implements UserInfo {

    private final String uid;
    private final String email;
    private String displayName;
    private final String providerId;

    FirebaseUser(String uid, String email, String displayName, String providerId) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return null;
    }

    /**
     * Gives the sign-in provider ("password" or the identity provider's id) in this stub, while
     * Firebase's FirebaseUser gives "firebase" here and keeps the sign-in provider in
     * getProviderData.
     */
    @Override
    public String getProviderId() {
        return providerId;
    }

    /**
     * Lists only this user itself, so the list has one entry, where Firebase also holds a separate
     * "firebase" entry besides one per linked provider.
     */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.getDisplayName();
        FirebaseAuth.getInstance().salvar(this, null);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseAuth.getInstance().excluir(this);
        return Tasks.forResult(null);
    }

    public Task<AuthResult> reauthenticateAndRetrieveData(AuthCredential credential) {
        if (!EmailAuthProvider.PROVIDER_ID.equals(credential.getProvider())
                || !FirebaseAuth.getInstance().senhaConfere(email, credential.getSenha())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return Tasks.forResult(new AuthResult(this));
    }

    /**
     * An unsigned JWT ("alg": "none") with the claims that the backend replacement reads.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long agora = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new HashMap<>();
        claims.put("user_id", uid);
        claims.put("sub", uid);
        claims.put("email", email);
        claims.put("name", displayName);
        claims.put("sign_in_provider", providerId);
        claims.put("iat", agora);
        claims.put("exp", agora + 3600);
        String token = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(new JSONObject(claims).toString()) + ".";
        return Tasks.forResult(new GetTokenResult(token, claims));
    }

    private static String base64(String texto) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }
}
