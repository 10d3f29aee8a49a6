package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/**
 * Stand-in for googleid's "Sign in with Google" request option: asks for a Google ID-token
 * credential. The server client id and nonce would go to Google's server, which is not reachable.
 */
public class GetSignInWithGoogleOption extends CredentialOption {
    private GetSignInWithGoogleOption() {
        super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL);
    }

    public static final class Builder {
        public Builder(String serverClientId) {
        }

        public Builder setNonce(String nonce) {
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption();
        }
    }
}
