/*
 * Opens the login screen on request and reports at most one outcome to each accepted caller.
 * requestLogin answers at once when the user is already logged in, a login is underway, or the
 * host activity is finishing or destroyed. Otherwise it stores a pending request, subscribes
 * pendingCheck to ActivityTracker and launches LoginActivity. Each tracker event re-runs
 * evaluatePendingRequest, which notes when the screen appears and, once it is gone, completes with
 * success or cancellation based on the stored login state.
 */
package com.solviria.app.data.router.action

import android.app.Activity
import app.image.source.NavigationLauncher
import app.log.ReaderLogger
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.RouteResult
import com.solviria.app.page.login.LoginActivity

class LoginFlowCoordinator(
    private val userRepository: IUserRepository
) {
    companion object {
        private const val TAG = "LoginFlowCoordinator"
    }
    /**
     * Holds the caller's callback, the LoginActivity instance that was seen, and whether the
     * screen was found at least once, so that its disappearance can be told apart from its not
     * having appeared yet.
     */
    private data class PendingRequest(
        val callback: (RouteResult) -> Unit,
        var loginActivity: LoginActivity? = null,
        var wasPresented: Boolean = false
    )
    private var pendingRequest: PendingRequest? = null
    /**
     * Kept as a single lambda instance so that removeListener receives the same reference that
     * addListener was given.
     */
    private val pendingCheck: () -> Unit = {
        evaluatePendingRequest()
    }
    fun hasPendingRequest(): Boolean = pendingRequest != null
    fun requestLogin(activity: Activity, callback: (RouteResult) -> Unit) {
        ReaderLogger.debug(TAG, "requestLogin: activity=${activity.javaClass.simpleName}")
        if (isLoggedIn()) {
            ReaderLogger.debug(TAG, "requestLogin: already logged in")
            callback(RouteResult.LOGIN_SUCCESS)
            return
        }
        // Only one request runs at a time, and a LoginActivity opened by some other path also
        // counts as in progress.
        if (pendingRequest != null || findLoginActivity() != null) {
            ReaderLogger.warn(TAG, "requestLogin: login already in progress")
            callback(RouteResult.LOGIN_IN_PROGRESS)
            return
        }
        val hostActivity = activity
        if (hostActivity.isFinishing || hostActivity.isDestroyed) {
            ReaderLogger.warn(TAG, "requestLogin: invalid host activity, finishing=${hostActivity.isFinishing}, destroyed=${hostActivity.isDestroyed}")
            callback(RouteResult.LOGIN_PRESENTATION_FAILED)
            return
        }
        // The state is set and the listener added before launching, because evaluatePendingRequest
        // returns early while pendingRequest is null and would ignore tracker events fired during
        // startActivity.
        pendingRequest = PendingRequest(callback = callback)
        ActivityTracker.addListener(pendingCheck)
        try {
            NavigationLauncher.startActivity(LoginActivity.getLaunchConfig(), activity)
            ReaderLogger.debug(TAG, "requestLogin: start LoginActivity")
            // Checks at once in case the activity is already tracked; if it is not, later tracker
            // events mark it as presented.
            evaluatePendingRequest()
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "Unable to present login page", e)
            complete(RouteResult.LOGIN_PRESENTATION_FAILED)
        }
    }
    private fun complete(result: RouteResult) {
        val request = pendingRequest
        if (request != null) {
            // Cleared before the callback runs, so a callback that calls requestLogin again does
            // not find this request still pending.
            pendingRequest = null
            ActivityTracker.removeListener(pendingCheck)
            ReaderLogger.debug(TAG, "complete: code=${result.code}, message=${result.message}")
            request.callback(result)
        }
    }
    private fun evaluatePendingRequest() {
        val request = pendingRequest ?: return
        val loginActivity = findLoginActivity()
        if (loginActivity != null) {
            if (!request.wasPresented)
                ReaderLogger.debug(TAG, "evaluatePendingRequest: LoginActivity presented")
            request.loginActivity = loginActivity
            request.wasPresented = true
            return
        }
        // Until the screen has been seen once, its absence only means it has not appeared yet.
        if (!request.wasPresented) {
            return
        }
        // 登录页已销毁且不是配置变更时, 按当前登录状态结束请求
        val presentedLoginActivity = request.loginActivity
        if (presentedLoginActivity != null && !presentedLoginActivity.isDestroyed) {
            return
        }
        if (presentedLoginActivity?.isChangingConfigurations == true) {
            return
        }
        complete(
            if (isLoggedIn()) RouteResult.LOGIN_SUCCESS
            else RouteResult.LOGIN_CANCELLED
        )
    }
    private fun findLoginActivity(): LoginActivity? =
        ActivityTracker.findActivity { activity ->
            activity is LoginActivity
        } as? LoginActivity
    /**
     * Both conditions must hold, so a member flag paired with a blank token counts as logged out
     * and ends the flow with LOGIN_CANCELLED.
     */
    private fun isLoggedIn(): Boolean {
        val loginInfo = userRepository.loginInfo
        return loginInfo.isMemberLogin && loginInfo.userToken.isNotBlank()
    }
}
