/*
 * Holds the static Api descriptors for sign-in, plus the profile and email scopes. Each Api pairs
 * a display name, a client builder and a client key. The static block creates the builders and
 * keys before the two Api objects that need them.
 */
package app.signin2;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class SignIn {
    public static final Api.ClientKey SIGN_IN_CLIENT_KEY = new Api.ClientKey<>();
    public static final Api.ClientKey INTERNAL_CLIENT_KEY;
    public static final Api.AbstractClientBuilder SIGN_IN_CLIENT_BUILDER;
    static final Api.AbstractClientBuilder INTERNAL_CLIENT_BUILDER;
    public static final Scope PROFILE_SCOPE = new Scope("profile");
    public static final Scope EMAIL_SCOPE = new Scope("email");
    public static final Api SIGN_IN_API;
    public static final Api INTERNAL_API;

    static {
        SIGN_IN_CLIENT_BUILDER = new SignInClientFactory();
        INTERNAL_CLIENT_KEY = new Api.ClientKey<>();

        INTERNAL_CLIENT_BUILDER = new NullClientFactory();
        // SIGN_IN_CLIENT_KEY is set at its declaration, which runs before this static block in
        // textual order, so it is already non-null here.
        SIGN_IN_API = new Api<>("SignIn.API", SIGN_IN_CLIENT_BUILDER, SIGN_IN_CLIENT_KEY);
        INTERNAL_API = new Api<>("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
    }

}
