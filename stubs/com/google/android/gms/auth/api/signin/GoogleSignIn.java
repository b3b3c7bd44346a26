/*
 * Stand-in for Google Sign-In's GoogleSignIn (Google's sign-in service is not here). The sign-in
 * screen is an activity started for a result; whoever plays it returns an Intent holding either
 * the account (EXTRA_ID, EXTRA_EMAIL, EXTRA_ID_TOKEN) or a failure (EXTRA_STATUS_CODE, with an
 * optional EXTRA_STATUS_MESSAGE).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_STATUS_CODE = "status_code";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // A null intent throws NullPointerException here, whereas Google Sign-In returns a failed
        // task; a missing status code reads as 0, success.
        int statusCode = data.getIntExtra(EXTRA_STATUS_CODE, 0);
        if (statusCode != 0) {
            return Task.forException(new ApiException(statusCode, data.getStringExtra(EXTRA_STATUS_MESSAGE)));
        }
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)));
    }
}
