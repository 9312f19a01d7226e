// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served by the registry): written from this project's callers, called members only.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

/** The signed-in user's profile. */
public abstract class FirebaseUser {
    public abstract Uri getPhotoUrl();

    public abstract String getDisplayName();

    public abstract String getEmail();

    public abstract String getPhoneNumber();

    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
