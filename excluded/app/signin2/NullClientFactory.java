/*
 * Client builder that SignIn registers under SignIn.INTERNAL_API. buildClient casts the options
 * object it receives to InternalSignInOptions, which throws ClassCastException for any other
 * options type, and reads a constant from SignInClientImpl.
 */
package app.signin2;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class NullClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings eVar, Object aVar, GoogleApiClient.ConnectionCallbacks aVar2, GoogleApiClient.OnConnectionFailedListener bVar) {
        InternalSignInOptions options = (InternalSignInOptions) aVar;
        int value = SignInClientImpl.e;
        throw null;
    }
}
