/*
 * JS bridge handler that returns RNAppSetting.current() as a success result tagged with the
 * caller's traceId; args and activity are not read.
 */
package app.rn.handler

import android.app.Activity
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.responses.FendeNexResultFactory
import com.solviria.rn.host.RNAppSetting

class BuildInfoHandler: JsBridgeHandler {
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        callback.onResult(
            FendeNexResultFactory.createSuccess(
                traceId,
                RNAppSetting.current()
            )
        )
    }
}
