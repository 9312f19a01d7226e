/*
 * Builds the credentials client: buildClient casts the untyped options to CredentialsOptions and
 * hands them, with the context, looper, settings and both callbacks, to a zbd instance.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a_2.a_3;
import com.google.android.gms.common.api.a_2.f_2;
import com.google.android.gms.internal.auth_api.zbd;

final class CredentialsClientBuilder extends a_3 {

    @Override
    public final f_2 buildClient(Context context, Looper looper, com.google.android.gms.common.internal.e_2 clientSettings, Object options, com.google.android.gms.common.api.e_2.a_2 connectionCallbacks, com.google.android.gms.common.api.e_2.b_2 connectionFailedListener) {
        // Throws ClassCastException if options is some other type; a null options value passes the
        // cast.
        return new zbd(context, looper, clientSettings, (CredentialsOptions) options, connectionCallbacks, connectionFailedListener);
    }

}
