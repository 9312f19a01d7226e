// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry): written from this project's callers, called members only.
package com.google.firebase.auth;

/** Google sign-in credentials for Firebase. */
public final class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential() {
            @Override
            public String getProvider() {
                return PROVIDER_ID;
            }
        };
    }
}
