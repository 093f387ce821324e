/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui:firebase-ui-auth needs firebase-auth, which the registry does
 * not serve): a sign-in service is not rebuilt. The sign-in intent opens the provider stand-in screen of the
 * FirebaseAuth stand-in. Only the members the app calls.
 */
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {

    private final int errorCode;

    public FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
