// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry): written from this project's callers, called members only.
package com.google.firebase.auth;

/** Result of a successful sign-in. */
public interface AuthResult {
    FirebaseUser getUser();
}
