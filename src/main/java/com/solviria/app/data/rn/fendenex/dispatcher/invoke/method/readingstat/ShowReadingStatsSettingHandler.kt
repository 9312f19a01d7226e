/*
 * Opens a reading-target settings dialog when the RN bridge asks for one, and answers the bridge
 * callback once on every path. handle checks the activity and the numeric "currentReadingTarget"
 * argument on the calling thread. It then posts to the UI thread, where lifecycle and fragment
 * state are checked again before the dialog is shown. Values the user later picks are sent to RN
 * as a native event that carries the request's traceId.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.readingstat

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import app.bridge.JsBridgeHandler
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory
import com.solviria.app.page.home.dialog.ReadingStatsSettingDialog
import com.solviria.rn.bridge.impl.RNNativeBridgeModule
import bridge.BridgeCallback

/**
 * RN 请求打开阅读统计设置弹窗。
 */
class ShowReadingStatsSettingHandler : JsBridgeHandler {

    companion object {
        private const val TAG = "RN_ShowReadingStatsSetting"
    }

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // The dialog is shown through supportFragmentManager, which only a FragmentActivity has,
        // so any other host or a null activity ends with an error result.
        val host = activity as? FragmentActivity
        if (host == null) {
            ReaderLogger.error(TAG, "show dialog failed: activity=${activity?.javaClass?.name ?: "null"}")
            callback.onResult(FendeNexResultFactory.createError(traceId, "No active FragmentActivity"))
            return
        }
        // Any Number is accepted and truncated by toInt, so 30.7 becomes 30; a missing or
        // non-numeric value yields a warning and no dialog.
        val initialTarget = (args["currentReadingTarget"] as? Number)?.toInt()
        if (initialTarget == null) {
            callback.onResult(FendeNexResultFactory.createWarning(traceId, "currentReadingTarget missing"))
            return
        }
        // The activity can finish or save its state between this call and the moment the block
        // runs, which is why the checks are repeated inside.
        host.runOnUiThread {
            showReadingStatsSettingDialog(host, callback, traceId, initialTarget)
        }
    }

    private fun showReadingStatsSettingDialog(
        host: FragmentActivity,
        callback: BridgeCallback,
        traceId: String,
        initialTarget: Int
    ) {
        if (host.isFinishing || host.isDestroyed) {
            ReaderLogger.warn(TAG, "show dialog skipped: activity is unavailable")
            callback.onResult(FendeNexResultFactory.createError(traceId, "Activity is unavailable"))
            return
        }
        val fragmentManager = host.supportFragmentManager
        // FragmentManager rejects transactions committed after its state is saved, so this returns
        // an error instead of attempting the show.
        if (fragmentManager.isStateSaved) {
            ReaderLogger.warn(TAG, "show dialog skipped: FragmentManager state is saved")
            callback.onResult(FendeNexResultFactory.createError(traceId, "Page state already saved"))
            return
        }
        // If a dialog with the same tag is already present, the request counts as success, so
        // repeated requests do not stack dialogs.
        if (fragmentManager.findFragmentByTag("ReadingStatsSettingDialog") != null) {
            callback.onResult(FendeNexResultFactory.createSuccess(traceId))
            return
        }

        try {
            ReadingStatsSettingDialog
                .newInstance(initialTarget)
                .setOnValueListener { target -> notifyReadingTargetChanged(traceId, target) }
                .show(fragmentManager, "ReadingStatsSettingDialog")
            // Success is reported as soon as show returns, before the user picks a value; picks
            // reach RN only through the native event, possibly several times per opening.
            callback.onResult(FendeNexResultFactory.createSuccess(traceId))
        } catch (throwable: Exception) {
            ReaderLogger.error(TAG, "show reading stats setting dialog failed", throwable)
            callback.onResult(FendeNexResultFactory.createErrorFromThrowable(traceId, throwable))
        }
    }

    private fun notifyReadingTargetChanged(traceId: String, target: Int) {
        ReaderLogger.debug(TAG, "reading target changed from RN dialog: $target")
        // The payload key matches the incoming argument name, so RN reads the changed target under
        // the same key it sent.
        RNNativeBridgeModule.emitNativeEvent(
            eventName = "native:readingTargetChange",
            traceId = traceId,
            data = mapOf("currentReadingTarget" to target)
        )
    }
}
