/*
 * Declares static API descriptors and keys for the credentials, sign-in and proxy clients, each
 * descriptor built from a name string, a builder from this package and a key. The proxy descriptor
 * and legacy proxy object are taken from ProxyApiHolder rather than built here.
 */
package app.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.a_2.a_3;

/** 
 * Exposes the Proxy API and Sign-In API. 
 */ 
public final class AuthApi {

    /**
     * Declared above the static block because static initialisers run in textual order; placed
     * below, the block would receive null.
     */
    private static final a_3 credentialsClientBuilder = new CredentialsClientBuilder();
 
    public static final a_2.g_2 credentialsClientKey = new a_2.g_2<>();

    static {
        // The credentials API is built but not kept.
        new a_2<>("Auth.CREDENTIALS_API", credentialsClientBuilder, credentialsClientKey);
    }
 
    public static final a_2.g_2 signInClientKey = new a_2.g_2<>(); 
 
    /**
     * Must stay above signInApi, whose initialiser reads it; placed below, it would still be null
     * there.
     */
    private static final a_3 signInClientBuilder = new GoogleSignInClientBuilder();
 
    public static final a_2<GoogleSignInOptions> signInApi = new a_2<>("Auth.GOOGLE_SIGN_IN_API",
            signInClientBuilder, signInClientKey);

    @Deprecated
    public static final a_2<ProxyOptions> proxyApi = ProxyApiHolder.proxyApi;

    public static final p9.a_2 proxy = new q9.f_2();

    @Deprecated
    public static final o9.a_2 legacyProxy = ProxyApiHolder.proxyImpl; 

}
