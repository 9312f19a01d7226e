// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry): written from this project's callers, called members only.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Entry point of Firebase Authentication. Without the real SDK no one is ever signed in: sign-in fails. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new UnsupportedOperationException("Firebase Authentication is not bundled"));
    }

    public void signOut() {
    }
}
