/*
 * JS bridge handler that writes the caller's "log" argument to the debug log under a fixed tag and
 * replies with success.
 */
package app.bridge2

import android.app.Activity
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory

class PrintLogHandler : JsBridgeHandler {

    companion object {
        private const val RN_PRINT_LOG_TAG = "RN_PrintLogHandler"
    }

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // The safe cast turns a non-string value into null, so it gets the same warning as a
        // missing or empty "log".
        val logText = args["log"] as? String
        if (logText.isNullOrEmpty()) {
            callback.onResult(FendeNexResultFactory.createWarning(traceId, "log text missing"))
            return
        }

        ReaderLogger.debug(
            RN_PRINT_LOG_TAG,
            logText
        )

        callback.onResult(FendeNexResultFactory.createSuccess(traceId))
    }
}
