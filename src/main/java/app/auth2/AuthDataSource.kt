package app.auth2

import androidx.appcompat.app.AppCompatActivity
import authapi.SignInLauncher
import authapi.SignInResult
import authapi.SignInStateListener
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Third-party sign-in (Google) for the user repository: runs the sign-in UI and hands back its
 * result (resultCode 0 with an id token on success), and signs out again.
 */
interface AuthDataSource {
    /** Runs the sign-in of [authMethod] (e.g. "old_google") and suspends until it reports. */
    suspend fun signInWithResult(activity: AppCompatActivity, authMethod: String): SignInResult

    /** Signs the third-party account out (fire and forget). */
    fun signOut(activity: AppCompatActivity)
}

/** [AuthDataSource] over the app's sign-in launcher (app.auth3.ThirdPartAuthManager). */
class LauncherAuthDataSource(
    private val signInLauncher: SignInLauncher,
    private val signOutMethod: String = "old_google",
) : AuthDataSource {

    override suspend fun signInWithResult(activity: AppCompatActivity, authMethod: String): SignInResult =
        suspendCancellableCoroutine { continuation ->
            signInLauncher.launchSignInFlow(activity, authMethod, object : SignInStateListener {
                override fun onStart() = Unit

                override fun onSignInResult(result: SignInResult) {
                    if (continuation.isActive) continuation.resume(result)
                }
            })
        }

    override fun signOut(activity: AppCompatActivity) {
        signInLauncher.launchSignIn(activity, signOutMethod) { }
    }
}
