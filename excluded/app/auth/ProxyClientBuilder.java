/*
 * Builds the proxy client for ProxyApiHolder's descriptor. It casts the untyped options to
 * ProxyOptions and passes them, with the context, looper, settings and both callbacks, to a zzbe
 * instance.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a_2.a_3;
import com.google.android.gms.common.api.a_2.f_2;
import com.google.android.gms.common.api.internal.m_2;
import com.google.android.gms.internal.auth.zzbe;

final class ProxyClientBuilder extends a_3 {

    @Override
    public final f_2 buildClient(Context context, Looper looper, com.google.android.gms.common.internal.e_2 clientSettings, Object options, com.google.android.gms.common.api.internal.e_2 connectionCallbacks, m_2 connectionFailedListener) {
        return new zzbe(context, looper, clientSettings, (ProxyOptions) options, connectionCallbacks, connectionFailedListener);
    }

}
