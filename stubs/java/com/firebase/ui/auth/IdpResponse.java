/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui:firebase-ui-auth needs firebase-auth, which the registry does
 * not serve): a sign-in service is not rebuilt. The sign-in intent opens the provider stand-in screen of the
 * FirebaseAuth stand-in. Only the members the app calls.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /**
     * Null when the flow was closed without a sign-in attempt (no result intent).
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        return new IdpResponse(resultIntent.hasExtra("error")
                ? new FirebaseUiException(resultIntent.getIntExtra("error", 0), resultIntent.getStringExtra("error_message"))
                : null);
    }

    public FirebaseUiException getError() {
        return error;
    }
}
