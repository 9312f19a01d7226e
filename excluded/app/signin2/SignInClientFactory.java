/*
 * Builder behind SignIn.SIGN_IN_API. It creates a SignInClientImpl from the context, the looper,
 * the client settings, a bundle derived from those same settings, and both connection listeners.
 */
package app.signin2;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class SignInClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings eVar, Object aVar, GoogleApiClient.ConnectionCallbacks aVar2, GoogleApiClient.OnConnectionFailedListener bVar) {
        // The cast throws ClassCastException when the options object is of another type.
        SignInOptions aVar3 = (SignInOptions) aVar;
        return new SignInClientImpl(context, looper, true, eVar, SignInClientImpl.createBundleFromClientSettings(eVar), aVar2, bVar);
    }
}
