/*
 * Stand-in for Google Sign-In's GoogleSignInOptions: whether the email and an id token for a
 * server client id are asked for.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    final boolean requestsEmail;
    final String serverClientId;

    private GoogleSignInOptions(boolean requestsEmail, String serverClientId) {
        this.requestsEmail = requestsEmail;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean requestsEmail;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            requestsEmail = options.requestsEmail;
            serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            requestsEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            // Nothing is checked here, whereas Google's builder throws IllegalArgumentException
            // for an empty id or a second, different one.
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestsEmail, serverClientId);
        }
    }
}
