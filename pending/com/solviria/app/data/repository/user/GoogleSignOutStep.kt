package com.solviria.app.data.repository.user

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import app.log.ReaderLogger

private class GoogleSignOutStep(
    private val repository: UserRepository,
    private val activity: AppCompatActivity,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The outcome is only logged, never checked or returned, so a failure here does not stop the
     * caller's remaining steps.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val result = repository.googleAuthDataSource.signIn(activity, "old_google")
        ReaderLogger.debug("UserRepository",
            "logoutOrDeleteAccount: google sign out result=$result",
        )
    }
}
