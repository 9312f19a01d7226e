/*
 * Forwards each RN action to ActionDispatcher unchanged, except for the Activity argument. A
 * usable top Activity from ActivityTracker wins; otherwise a usable bridge-supplied Activity is
 * used, or else null. A warning is logged when neither qualifies, or when both qualify but are
 * different instances. The call is dispatched in every case.
 */
package rn.bridge

import android.app.Activity
import app.log.ReaderLogger
import bridge.BridgeCallback
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.rn.bridge.ActionHandler
import fendenex.ActionDispatcher

/**
 * RN 到原生的业务入口包装层。
 *
 * 负责补齐当前页面 Activity，并转发到 ActionDispatcher。
 */
class RalravexBridge(
    private val dispatcher: ActionDispatcher
) : ActionHandler {
    /**
     * Usable means not finishing and not destroyed, so an Activity that is being torn down is
     * never handed to the dispatcher.
     */
    private fun isActivityUsable(activity: Activity): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }

    override fun dispatch(
        action: String,
        payload: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        val topActivity = ActivityTracker.getTopActivity()
        val stackActivity = topActivity?.takeIf(::isActivityUsable)
        val bridgeActivity = activity?.takeIf(::isActivityUsable)
        // 优先使用页面栈顶的可用 Activity，其次才是桥接传入的 Activity
        val resultActivity = stackActivity ?: bridgeActivity

        if (resultActivity == null) {
            ReaderLogger.warn(
                "RalravexFendeNex",
                "No usable activity: bridgeActivity=${activity?.javaClass?.name}, stackActivity=${ActivityTracker.getTopActivity()?.javaClass?.name}"
            )
        } else if (stackActivity != null && bridgeActivity != null && stackActivity !== bridgeActivity) {
            ReaderLogger.warn(
                "RalravexFendeNex",
                "Activity mismatch: bridgeActivity=${bridgeActivity.javaClass.name}, stackActivity=${stackActivity.javaClass.name}; use stackActivity"
            )
        }

        // A null Activity still reaches the dispatcher along with the callback.
        dispatcher.dispatch(
            action = action,
            payload = payload,
            traceId = traceId,
            activity = resultActivity,
            callback = callback
        )
    }
}
