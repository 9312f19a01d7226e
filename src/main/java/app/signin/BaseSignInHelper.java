/*
 * Shared sign-in and sign-out flow for Google account helpers, finished by subclasses through
 * startSignIn and startSignOut. Both entry points first check Play Services. Sign-in then goes to
 * startSignIn, or reports a failure. Sign-out goes to a timed startSignOut, or reports an error.
 * Sign-out arms a main-thread timeout that reports an error after five seconds, unless the
 * subclass first runs the success callback it was given, which removes the timeout. The pending
 * timeout runnable is the only mutable state, and it is posted and removed through the main-looper
 * handler.
 */
package app.signin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;

import app.auth3.AuthHandlerBase;
import app.auth3.AuthListener;
import app.auth3.AuthMethodHandler;
import app.log.ReaderLogger;

abstract class BaseSignInHelper extends AuthHandlerBase implements AuthMethodHandler {

    /**
     * Milliseconds a sign-out may take before onSignOutTimeout reports an error.
     */
    public static final int SIGN_OUT_TIMEOUT = 5_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The armed timeout, or null once cancelled; kept so removeCallbacks can target exactly this
     * runnable.
     */
    private Runnable pendingTimeout;

    public BaseSignInHelper(@NotNull Activity activity, @NotNull AuthListener authListener) {
        super(activity, authListener);
    }

    @Override
    public final void onFragmentAttached(@NotNull Fragment fragment) {
        ReaderLogger.debug(tag, "signIn");
        runIfPlayServicesAvailable(fragment.getContext(), () -> onSignInRequested(fragment), this::onNoPlayServices);
    }

    @Override
    public final void onContextAttached(@NotNull Context context) {
        ReaderLogger.debug(tag, "signOut");
        runIfPlayServicesAvailable(context, () -> doSignOut(context), this::onSignOutNoPlayServices);
    }

    /**
     * Any earlier timeout is removed first, so a repeated sign-out leaves a single timer. The new
     * timer is armed before startSignOut, so even a success callback run at once finds it to
     * cancel.
     */
    private void doSignOut(@NonNull Context context) {
        cancelTimeout();
        pendingTimeout = this::onSignOutTimeout;
        handler.postDelayed(pendingTimeout, SIGN_OUT_TIMEOUT);
        startSignOut(context, this::cancelTimeout);
    }

    /**
     * Missing Play Services counts as a failure for sign-in but as an error for sign-out, the same
     * kinds each path uses for its other problems.
     */
    private void onNoPlayServices() {
        notifyFailure(listener, "no google play service");
    }

    private void onSignOutNoPlayServices() {
        notifyError(listener, "no google play service");
    }

    private void onSignInRequested(Fragment fragment) {
        startSignIn(fragment);
    }

    private void onSignOutTimeout() {
        ReaderLogger.warn(tag, "signOut timeout");
        notifyError(listener, "signOut timeout");
    }

    /**
     * Does nothing when no timeout is pending, so both the success callback and a new sign-out can
     * call it.
     */
    private void cancelTimeout() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    protected abstract void startSignIn(Fragment fragment);

    protected abstract void startSignOut(@NonNull Context context, @NonNull Runnable onSuccess);

    // A null context skips the Play Services check and runs the main action.
    private void runIfPlayServicesAvailable(Context context, Runnable runnable, Runnable elseRunnable) {
        if (context == null || SignInUtils.isPlayServicesAvailable(context)) {
            runnable.run();
        } else {
            elseRunnable.run();
        }
    }
}
