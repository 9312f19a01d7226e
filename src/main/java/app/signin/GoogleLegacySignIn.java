/*
 * Signs in and out with the legacy GoogleSignIn client, which getClient creates once and reuses.
 * startSignIn launches the client's sign-in intent from the fragment under request code 102.
 * onActivityResult unpacks the account task from the result, and handleSignInResult turns its ID
 * token into a Firebase AuthCredential for the listener, or reports a failure. startSignOut starts
 * both a sign-out and an access revocation. Only the sign-out's completion runs the base class's
 * timeout-cancelling callback and notifies the listener; the revocation's result is only logged.
 */
package app.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.GoogleAuthProvider;

import org.jetbrains.annotations.NotNull;

import app.auth3.AuthListener;
import app.log.ReaderLogger;

public class GoogleLegacySignIn extends BaseSignInHelper {

    /**
     * Request code that matches the sign-in intent launched here to its result.
     */
    private static final int EXPLICIT_SIGN_IN_RESULT = 102;

    /**
     * Built on first use by getClient and reused for every later sign-in and sign-out.
     */
    private GoogleSignInClient cachedClient;

    public GoogleLegacySignIn(@NotNull Activity activity, @NotNull AuthListener authListener) {
        super(activity, authListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left alone.
        if (requestCode == EXPLICIT_SIGN_IN_RESULT) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    protected void startSignIn(Fragment fragment) {
        ReaderLogger.debug(tag, "realSignIn");

        // The account comes back through the fragment under code 102 and reaches onActivityResult.
        fragment.startActivityForResult(getClient().getSignInIntent(), EXPLICIT_SIGN_IN_RESULT);
    }

    @Override
    protected void startSignOut(@NonNull Context context, @NonNull Runnable onSuccess) {
        ReaderLogger.debug(tag, "realSignOut");
        // 退出登录
        getClient().signOut().addOnCompleteListener(activity, res -> onSignOutComplete(onSuccess, res));

        // 撤销连接的档案访问权限
        getClient().revokeAccess().addOnCompleteListener(activity, this::onRevokeAccessComplete);
    }

    /**
     * Runs on any completion, successful or not. So the timeout is always cancelled and the
     * listener told of a sign-out, even when res failed; the success flag reaches only the log.
     */
    private void onSignOutComplete(Runnable onSuccess, Task<Void> res) {
        ReaderLogger.debug(tag, "signOut onComplete isSuccessful=" + res.isSuccessful());
        onSuccess.run();
        notifySignOut(listener);
    }

    /**
     * The revocation outcome is only logged and never reaches the listener.
     */
    private void onRevokeAccessComplete(Task<Void> res) {
        ReaderLogger.debug(tag, "revokeAccess onComplete isSuccessful=" + res.isSuccessful());
    }

    /**
     * The options ask for the email and for an ID token bound to the server client ID;
     * handleSignInResult needs that token to build the credential.
     */
    private GoogleSignInClient getClient() {
        if (cachedClient == null) {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();
            cachedClient = GoogleSignIn.getClient(activity, signInOptions);
        }
        return cachedClient;
    }

    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult(ApiException.class) rethrows a failed task's ApiException, which the next
            // catch logs with its status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            ReaderLogger.warn(tag, "signInResult: login success");
            notifySuccess(listener, credential);
        }
        catch (ApiException e) {
            ReaderLogger.warn(tag, "signInResult: failed code=" + e.getStatusCode());
            notifyFailure(listener, Log.getStackTraceString(e));
        }
        catch (Exception e) {
            // Any other exception while reading the result or building the credential is also
            // reported as a failure.
            ReaderLogger.warn(tag, "signInResult: failed=" + Log.getStackTraceString(e));
            notifyFailure(listener, Log.getStackTraceString(e));
        }
    }
}
