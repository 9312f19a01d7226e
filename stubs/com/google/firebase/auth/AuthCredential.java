// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry): written from this project's callers, called members only.
package com.google.firebase.auth;

/** Credential handed to FirebaseAuth.signInWithCredential. */
public abstract class AuthCredential {
    public abstract String getProvider();
}
