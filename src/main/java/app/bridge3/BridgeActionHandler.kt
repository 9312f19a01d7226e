/*
 * Forwards a JS bridge call's arguments to the shared RaldeVanTaskCoordinator instance through
 * handleResult. Once that returns, it answers the callback with a success result that carries data
 * true and the caller's traceId.
 */
package app.bridge3

import android.app.Activity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.solviria.app.raldevan.engine.RaldeVanTaskCoordinator

internal class BridgeActionHandler : JsBridgeHandler {
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback,
    ) {
        RaldeVanTaskCoordinator.instance.handleResult(args)
        callback.onResult(
            app.responses.FendeNexResultFactory.createSuccess(
                traceId = traceId,
                data = true,
            )
        )
    }
}
