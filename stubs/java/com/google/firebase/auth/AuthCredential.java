/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry).
 * A sign-in service is not rebuilt: this plain stand-in keeps its accounts on the device and issues the
 * unsigned tokens that the backend replacement in stubs/server reads. Only the members the app calls.
 */
package com.google.firebase.auth;

public class AuthCredential {

    private final String provider;
    private final String email;
    private final String senha;

    AuthCredential(String provider, String email, String senha) {
        this.provider = provider;
        this.email = email;
        this.senha = senha;
    }

    public String getProvider() {
        return provider;
    }

    String getSenha() {
        return senha;
    }
}
