/*
 * Gates an action behind phone verification and runs the caller's onReady callback once the check
 * passes. requestQa calls onReady at once for non-CN configs, for VVIP users, or for members whose
 * phone is already bound. Otherwise it stores a pending entry under a random flow id and opens
 * phone auth with that id. finishAuthentication, given an RN container whose intent carries the
 * id, refreshes account security, marks the entry completed if the phone is now bound, and
 * finishes that screen. A process-wide destroy callback then removes the entry and calls onReady
 * only when the entry is completed and its owner is still alive.
 */
package com.solviria.app.data.rn.navigation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.R
import com.solviria.app.core.model.Result
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.rn.host.page.RNContainerActivity
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import app.config2.BasePackageConfigProvider
import kotlinx.coroutines.launch

object AccountAuthCoordinator {
    /**
     * Intent extra whose presence marks an RN container as part of this flow; isAccountAuthFlow,
     * finishAuthentication and the destroy callback all read it.
     */
    private const val INTENT_FLOW_ID_KEY = "nativeAccountAuthFlowId"

    /**
     * Lets registerCallbacks add the lifecycle callbacks at most once for the lifetime of this
     * object.
     */
    private var registered = false
    /**
     * Keyed by flow id; an entry leaves when its owner is destroyed or when the auth screen is
     * destroyed while finishing.
     */
    private val pendingQas = mutableMapOf<String, PendingQa>()
    /**
     * Weak-keyed set so a stuck mark cannot keep an activity alive; it blocks a second requestQa
     * while the first coroutine is still running.
     */
    private val requestingActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * Same guard for finishAuthentication, so a double tap cannot refresh twice or finish the
     * screen twice.
     */
    private val finishingActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    /**
     * expectedUserId stays null for non-member logins, so any user that ends up logged in is
     * accepted; completed is written by finishAuthentication and read on destroy.
     */
    private data class PendingQa(
        val owner: WeakReference<Activity>,
        val expectedUserId: String?,
        val onReady: () -> Unit,
        var completed: Boolean = false,
    )

    fun isAccountAuthFlow(activity: Activity?): Boolean {
        return activity?.intent?.getStringExtra(INTENT_FLOW_ID_KEY) != null
    }

    fun requestQa(
        activity: Activity,
        repository: IUserRepository,
        onReady: () -> Unit,
    ) {
        if (!BasePackageConfigProvider.getConfig().type.isCn) {
            onReady()
            return
        }

        // An activity that is not a LifecycleOwner returns silently and onReady never runs.
        val lifecycleOwner = activity as? LifecycleOwner ?: return
        // An activity that already owns a pending flow cannot start another until that entry is
        // removed.
        if (pendingQas.values.any { it.owner.get() === activity }) return
        if (!requestingActivities.add(activity)) return

        lifecycleOwner.lifecycleScope.launch {
            try {
                // Waits for login data so that userInfo and loginInfo below reflect the current
                // session.
                repository.awaitLoginDataLoaded()
                val userInfo = repository.userInfo
                if (userInfo?.isVVIP == true) {
                    onReady()
                    return@launch
                }

                if (repository.loginInfo.isMemberLogin) {
                    // A success with an unbound phone falls through to open the bind flow; any
                    // other result shows a toast and stops without calling onReady.
                    when (val result = repository.getAccountSecurity()) {
                        is Result.Success -> {
                            if (result.data.phone.bound) {
                                onReady()
                                return@launch
                            }
                        }

                        else -> {
                            showErrorToast(activity, result)
                            return@launch
                        }
                    }
                }

                // Checked again after the suspending calls, because the activity may have closed
                // in the meantime.
                if (activity.isFinishing || activity.isDestroyed) return@launch

                registerCallbacks(activity.application)
                val flowId = UUID.randomUUID().toString()
                // Only a member login pins the user id; after an SMS login any account may come
                // back.
                val expectedUserId = repository.loginInfo.takeIf { it.isMemberLogin }?.userId
                pendingQas[flowId] = PendingQa(
                    owner = WeakReference(activity),
                    expectedUserId = expectedUserId,
                    onReady = onReady,
                )
                // Removes the entry when the owner is destroyed, so a stale entry cannot block or
                // fire later.
                lifecycleOwner.lifecycle.addObserver(PendingQaCleanupObserver(flowId))

                // Members bind a phone to their existing account; everyone else logs in by SMS.
                PhoneAuthNavigator.openPhoneAuth(
                    context = activity,
                    flow = if (repository.loginInfo.isMemberLogin) {
                        "bindPhone"
                    } else {
                        "smsLogin"
                    },
                    qaFlowId = flowId,
                )
            } finally {
                // Runs on return, exception or cancellation, so the activity can request again
                // later.
                requestingActivities.remove(activity)
            }
        }
    }

    /**
     * Returns true only when it finished the screen; false means the screen was left open.
     */
    suspend fun finishAuthentication(activity: Activity, repository: IUserRepository): Boolean {
        if (activity !is RNContainerActivity) return false
        if (activity.isFinishing || activity.isDestroyed) return false
        // add returns false when a call for this activity is already in progress.
        if (!finishingActivities.add(activity)) return false
        try {
            val flowId = activity.intent.getStringExtra(INTENT_FLOW_ID_KEY)
            val pending = flowId?.let { pendingQas[it] }
            // If the flow expected user "42" but "7" is now logged in, it returns false and the
            // screen stays open.
            if (pending != null && pending.expectedUserId != null &&
                pending.expectedUserId != repository.loginInfo.userId
            ) {
                return false
            }

            // 1. 清理缓存
            repository.invalidateAccountSecurity()

            // 2. 强制刷新最新数据
            val securityResult = repository.getAccountSecurity(forceRefresh = true)

            // Checked again after the forced refresh, which suspends.
            if (activity.isFinishing || activity.isDestroyed) return false

            // A failed refresh or an unbound phone leaves completed false, so onReady will not
            // run, yet the screen still finishes; with no pending entry this write is skipped.
            pending?.completed = securityResult is Result.Success && securityResult.data.phone.bound
            activity.finish()
            return true
        } finally {
            finishingActivities.remove(activity)
        }
    }

    private fun registerCallbacks(application: Application) {
        if (registered) return
        registered = true
        application.registerActivityLifecycleCallbacks(AuthActivityCallbacks())
    }

    private fun showErrorToast(activity: Activity, result: Result<*>) {
        ToastUtils.showShort(resolveErrorMessage(activity, result))
    }

    /**
     * A non-Failed result, or a blank message, falls back to the generic failure string.
     */
    private fun resolveErrorMessage(activity: Activity, result: Result<*>): String {
        val errorMsg = (result as? Result.Failed)?.errorMsg
        return if (errorMsg.isNullOrBlank()) {
            activity.getString(R.string.operation_failed)
        } else {
            errorMsg
        }
    }

    private class PendingQaCleanupObserver(
        private val flowId: String,
    ) : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            pendingQas.remove(flowId)
        }
    }

    private class AuthActivityCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(
            activity: Activity,
            state: Bundle,
        ) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // A destroy that is not finishing, such as a configuration change, keeps the entry for
            // the recreated screen.
            if (activity !is RNContainerActivity || !activity.isFinishing) return
            val flowId = activity.intent.getStringExtra(INTENT_FLOW_ID_KEY) ?: return
            val pending = pendingQas.remove(flowId) ?: return
            val owner = pending.owner.get() ?: return
            // The entry has already been removed here, so an uncompleted flow or a dead owner
            // simply drops it.
            if (!pending.completed || owner.isDestroyed || owner.isFinishing) return
            pending.onReady()
        }
    }
}
