/*
 * Stand-in for FirebaseUI Auth (com.firebase.ui:firebase-ui-auth needs firebase-auth, which the registry does
 * not serve): a sign-in service is not rebuilt. The sign-in intent opens the provider stand-in screen of the
 * FirebaseAuth stand-in. Only the members the app calls.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;

public class FirebaseAuthUIActivityResultContract extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        return new FirebaseAuthUIAuthenticationResult(resultCode, IdpResponse.fromResultIntent(intent));
    }
}
