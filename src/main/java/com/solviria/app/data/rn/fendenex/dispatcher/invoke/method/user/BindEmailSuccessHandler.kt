/*
 * Handles RN's notice that an email was bound, then finishes native authentication for the RN
 * container page. handle guards the page and marks it busy in a weak set. It then runs the
 * analytics step, authentication and toast in the activity's lifecycle scope. The two protected
 * open hooks let subclasses replace the analytics step and the toast.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.user

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.bridge.JsBridgeHandler
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.rn.navigation.AccountAuthCoordinator
import com.solviria.app.resource.R
import com.solviria.rn.host.page.RNContainerActivity
import analytics.AnalyticsManager
import events.AccountEvents
import kotlinx.coroutines.launch
import bridge.BridgeCallback
import java.util.Collections
import java.util.WeakHashMap

/**
 * RN 通过 bridge 通知邮件绑定成功，再在原生侧恢复 session 的处理器。
 *
 * @property userRepository 交给 AccountAuthCoordinator 使用的用户仓库。
 */
open class BindEmailSuccessHandler(
    private val userRepository: IUserRepository
) : JsBridgeHandler {
    // 正在处理中的 Activity，避免同一页面重复触发
    private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    /**
     * 处理邮箱绑定成功回调：刷新账号状态并确保 session 可用。
     */
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        ReaderLogger.debug(javaClass.simpleName, "handle called: traceId=$traceId, args=$args")
        val lifecycleOwner = activity as? LifecycleOwner
        // Only a live RNContainerActivity qualifies; it must also be a LifecycleOwner because the
        // work runs in its lifecycleScope.
        if (activity !is RNContainerActivity || lifecycleOwner == null || activity.isFinishing) {
            callback.onResult(FendeNexResultFactory.createError(traceId, "Authentication page unavailable"))
            return
        }
        // add returns false while an earlier call for the same page is still running, and that
        // duplicate gets an immediate success without waiting for the first.
        if (!activities.add(activity)) {
            callback.onResult(FendeNexResultFactory.createSuccess(traceId))
            return
        }
        // lifecycleScope is cancelled when the activity is destroyed; in that case the callback is
        // not reached, but the finally block still runs.
        lifecycleOwner.lifecycleScope.launch {
            try {
                refreshUserInfo()
                val authenticated = AccountAuthCoordinator.finishAuthentication(
                    activity = activity,
                    repository = userRepository
                )
                // The toast depends on the authentication result, but the callback reports success
                // either way.
                if (authenticated) {
                    showBindSuccessToast()
                }
                callback.onResult(FendeNexResultFactory.createSuccess(traceId))
            } finally {
                // The mark is cleared even on exception or cancellation, so a later call for the
                // same page can proceed; the weak keys also let a destroyed activity drop out.
                activities.remove(activity)
            }
        }
    }

    /**
     * The default body only records the email-added analytics event.
     */
    protected open fun refreshUserInfo() {
        AnalyticsManager.getTypedService(AccountEvents::class.java).showEmailAdded()
    }

    /**
     * 显示绑定成功提示。
     */
    protected open fun showBindSuccessToast() {
        ToastUtils.showShort(R.string.str_account_bind_success)
    }
}
