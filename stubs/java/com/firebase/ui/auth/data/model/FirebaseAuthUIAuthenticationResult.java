/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui:firebase-ui-auth needs firebase-auth, which the registry does
 * not serve): a sign-in service is not rebuilt. The sign-in intent opens the provider stand-in screen of the
 * FirebaseAuth stand-in. Only the members the app calls.
 */
package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.IdpResponse;

public class FirebaseAuthUIAuthenticationResult {

    private final Integer resultCode;
    private final IdpResponse idpResponse;

    public FirebaseAuthUIAuthenticationResult(Integer resultCode, IdpResponse idpResponse) {
        this.resultCode = resultCode;
        this.idpResponse = idpResponse;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public IdpResponse getIdpResponse() {
        return idpResponse;
    }
}
