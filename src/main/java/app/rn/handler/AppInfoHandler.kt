/*
 * JS bridge handler that returns RNAppInfo.current() as a success result tagged with the caller's
 * traceId; args and activity are not read.
 */
package app.rn.handler

import android.app.Activity
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.responses.FendeNexResultFactory
import com.solviria.rn.host.RNAppInfo

class AppInfoHandler: JsBridgeHandler {
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        callback.onResult(
            FendeNexResultFactory.createSuccess(
                traceId,
                RNAppInfo.current()
            )
        )
    }
}
