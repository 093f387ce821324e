/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui:firebase-ui-auth needs firebase-auth, which the registry does
 * not serve): a sign-in service is not rebuilt. The sign-in intent opens the provider stand-in screen of the
 * FirebaseAuth stand-in. Only the members the app calls.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.ProviderSignInActivity;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig(GoogleAuthProvider.PROVIDER_ID);
            }
        }
    }

    public static class SignInIntentBuilder {

        private String providerId = GoogleAuthProvider.PROVIDER_ID;

        /**
         * These flags, like the logo, theme and terms links in the setters below, are ignored in
         * this stub, while FirebaseUI uses them to set up its sign-in screens.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean credentials, boolean hints) {
            return this;
        }

        /**
         * Only the first listed provider is kept here, so the sign-in screen offers just that one,
         * where FirebaseUI offers every configured provider.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            providerId = providers.get(0).getProviderId();
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        public Intent build() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), ProviderSignInActivity.class)
                    .putExtra(ProviderSignInActivity.EXTRA_PROVIDER, providerId);
        }
    }
}
