/*
 * Supplies the sign-in client and its implied scopes for the signInApi descriptor in AuthApi.
 * buildClient casts options to GoogleSignInOptions and passes everything to q9.g_2, while
 * getImpliedScopes reports the scopes those options carry.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.a_2.a_3;
import com.google.android.gms.common.api.a_2.f_2;

import java.util.Collections;
import java.util.List;

final class GoogleSignInClientBuilder extends a_3 {

    @Override
    public final f_2 buildClient(Context context, Looper looper, com.google.android.gms.common.internal.e_2 clientSettings, Object options, com.google.android.gms.common.api.e_2.a_2 connectionCallbacks, com.google.android.gms.common.api.e_2.b_2 connectionFailedListener) {
        return new q9.g_2(context, looper, clientSettings, (GoogleSignInOptions) options, connectionCallbacks, connectionFailedListener);
    }

    @Override
    public final List getImpliedScopes(Object options) {
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) options;
        // Null options yield an empty list rather than a NullPointerException; otherwise the
        // options' own scope list is returned.
        return googleSignInOptions == null ? Collections.emptyList() : googleSignInOptions.getScopes();
    }

}
