/*
 * Signs in and out with the Google Identity API. startSignIn asks the sign-in client for a
 * PendingIntent and launches it from the fragment under request code 101. onActivityResult turns
 * the returned Google ID token into a Firebase AuthCredential and reports it to the listener as
 * success, or reports a failure. startSignOut calls the client's signOut; on success it runs the
 * base class callback that cancels the sign-out timeout, then announces the sign-out. Failures
 * carry the exception's stack trace as their message.
 */
package app.signin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.GoogleAuthProvider;

import org.jetbrains.annotations.NotNull;

import app.auth3.AuthListener;
import app.log.ReaderLogger;

public class GoogleIdentitySignIn extends BaseSignInHelper {

    /**
     * Request code that ties the launched sign-in intent to its result in onActivityResult.
     */
    private static final int IDENTITY_SIGN_IN_RESULT = 101;

    public GoogleIdentitySignIn(@NotNull Activity activity, @NotNull AuthListener authListener) {
        super(activity, authListener);
    }

    /**
     * Results with any other request code are left alone, so results meant for other handlers pass
     * through untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IDENTITY_SIGN_IN_RESULT) {
            try {
                SignInCredential signInCredential = Identity.getSignInClient(activity).getSignInCredentialFromIntent(data);
                // Only the ID token is passed; the access-token argument is null.
                AuthCredential credential = GoogleAuthProvider.getCredential(signInCredential.getGoogleIdToken(), null);
                ReaderLogger.warn(tag, "signInResult: login success");
                notifySuccess(listener, credential);
            }
            catch (ApiException e) {
                ReaderLogger.warn(tag, "signInResult: failed code=" + e.getStatusCode());
                notifyFailure(listener, Log.getStackTraceString(e));
            }
            catch (Exception e) {
                ReaderLogger.warn(tag, "signInResult: failed=" + Log.getStackTraceString(e));
                notifyFailure(listener, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    protected void startSignIn(Fragment fragment) {
        ReaderLogger.debug(tag, "realSignIn");
        GetSignInIntentRequest request = GetSignInIntentRequest.builder()
            .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build();
        // Getting the intent is asynchronous: the PendingIntent arrives in onSignInIntentReady, or
        // the exception in onSignInIntentFailed.
        Identity.getSignInClient(activity).getSignInIntent(request)
            .addOnSuccessListener(result -> onSignInIntentReady(fragment, result))
            .addOnFailureListener(e -> onSignInIntentFailed(e));
    }

    @Override
    protected void startSignOut(@NonNull Context context, @NonNull Runnable onSuccess) {
        ReaderLogger.debug(tag, "realSignOut");
        Identity.getSignInClient(activity).signOut()
            .addOnSuccessListener(result -> onIdentitySignOutSuccess(onSuccess, result))
            .addOnFailureListener(e -> onIdentitySignOutFailure(e));
    }

    private void onSignInIntentReady(Fragment fragment, PendingIntent resolution) {
        try {
            // Launching through the fragment brings the result back under code 101. The null and
            // zero arguments leave the fill-in intent, flags and options unset.
            fragment.startIntentSenderForResult(resolution.getIntentSender(), IDENTITY_SIGN_IN_RESULT, null,
                0, 0, 0, null);
        }
        catch (IntentSender.SendIntentException e) {
            notifyFailure(listener, Log.getStackTraceString(e));
        }
    }

    private void onSignInIntentFailed(Exception e) {
        notifyFailure(listener, Log.getStackTraceString(e));
    }

    /**
     * onSuccess runs before notifySignOut, so the timeout is already gone when the listener reacts
     * to the sign-out.
     */
    private void onIdentitySignOutSuccess(Runnable onSuccess, Void unused) {
        ReaderLogger.debug(tag, "realSignOut onComplete isSuccessful");
        onSuccess.run();
        notifySignOut(listener);
    }

    /**
     * A failed sign-out is reported as an error, not a failure, with the stack trace as its
     * message.
     */
    private void onIdentitySignOutFailure(Exception e) {
        ReaderLogger.debug(tag, "realSignOut onComplete failed");
        notifyError(listener, Log.getStackTraceString(e));
    }
}
