/*
 * Creates the proxy API descriptor from its name, builder and key, plus a zzbt instance; AuthApi
 * re-exports proxyApi and proxyImpl from here.
 */
package app.auth;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.a_2.a_3;
import com.google.android.gms.internal.auth.zzbt;

public final class ProxyApiHolder {

    private static final a_3 proxyClientBuilder = new ProxyClientBuilder();
 
    public static final a_2.g_2 proxyClientKey = new a_2.g_2<>();

    public static final a_2<ProxyOptions> proxyApi = new a_2<>("Auth.PROXY_API",
            proxyClientBuilder, proxyClientKey);

    public static final o9.a_2 proxyImpl = new zzbt();

}
