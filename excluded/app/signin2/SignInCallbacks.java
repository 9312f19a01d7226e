/*
 * Api client that is told the outcome of sign-in: a config provider on success, or a bare failure
 * call.
 */
package app.signin2;

import com.google.android.gms.common.api.Api;

import signin.GoogleConfigProvider;

public interface SignInCallbacks extends Api.Client {
    void onSignInResult(GoogleConfigProvider googleConfigProvider);

    void onSignInFailed();
}
