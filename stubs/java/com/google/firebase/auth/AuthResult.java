/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry).
 * A sign-in service is not rebuilt: this plain stand-in keeps its accounts on the device and issues the
 * unsigned tokens that the backend replacement in stubs/server reads. Only the members the app calls.
 */
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "AuthResult{" + user.getEmail() + ", " + user.getProviderId() + "}";
    }
}
