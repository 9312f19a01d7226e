/*
 * Handles a bridge route request by its routeAction. It can close every tracked RN container
 * activity, open a target, or finish the calling activity, and it passes one result to the
 * callback. Opening checks the activity, then the target type, then the target name, and only the
 * "rn" type launches a page. Each failure becomes a warning, info or error result tagged with the
 * trace id, so no exception reaches the caller.
 */
package rn

import android.app.Activity
import bridge.BridgeCallback
import bridge.BridgeResult
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.rn.host.RNContainerNavigator
import com.solviria.rn.host.page.RNContainerActivity
import com.solviria.rn.host.page.RNSceneParams
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory

class RouteNavigateHandler {
    fun handleRoute(payload: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) {
        // A missing or non-string routeAction becomes null here and falls to the warning branch,
        // giving "invalid routeAction=null".
        val action = payload["routeAction"] as? String
        callback.onResult(
            when (action) {
                "close" -> {
                    ActivityTracker.finishActivities(RNContainerActivity::class.java)
                    FendeNexResultFactory.createSuccess(traceId)
                }
                "open" -> openTarget(payload, traceId, activity)
                "back" -> {
                    // A null activity is skipped, but the result is still success.
                    activity?.finish()
                    FendeNexResultFactory.createSuccess(traceId)
                }
                else -> FendeNexResultFactory.createWarning(traceId, "invalid routeAction=$action")
            }
        )
    }

    private fun openTarget(payload: Map<String, Any?>, traceId: String, activity: Activity?): BridgeResult {
        if (activity == null) {
            ReaderLogger.error("RN_NavigateHandler", "activity is null")
            return FendeNexResultFactory.createWarning(traceId, "activity is null")
        }
        val targetType = payload["targetType"] as? String
        val target = payload["target"] as? String
        // params and options are passed on untyped and left to RNSceneParams.create to interpret.
        val params = payload["params"]
        val options = payload["options"]
        return if ("rn" == targetType) {
            openRNPage(traceId, activity, target, params, options)
        } else if ("native" == targetType) {
            FendeNexResultFactory.createInfo(traceId, "not support open native page")
        } else {
            FendeNexResultFactory.createWarning(traceId, "invalid targetType=$targetType")
        }
    }

    private fun openRNPage(traceId: String, activity: Activity, target: String?, params: Any?, options: Any?): BridgeResult {
        // An empty string is rejected as well as null, yet both give the same "target is null"
        // warning.
        if (target.isNullOrEmpty()) {
            return FendeNexResultFactory.createWarning(traceId, "target is null")
        }
        return try {
            RNContainerNavigator.open(
                activity,
                sceneParams = RNSceneParams.create(target, params, options)
            )
            FendeNexResultFactory.createSuccess(traceId)
        } catch (e: Exception) {
            ReaderLogger.error("RN_NavigateHandler", "openRNPage: e=", e)
            FendeNexResultFactory.createError(traceId, "open rn page failed")
        }
    }

    companion object
}
