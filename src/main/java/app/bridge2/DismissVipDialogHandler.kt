/*
 * JS bridge handler that passes DismissAction to the host activity's handleLoadingState and
 * answers with a success result carrying the trace id. It acts only when the activity is a
 * BaseActivity; for a null or other activity nothing is dispatched, and an info result gives the
 * reason. The args map is not read.
 */
package app.bridge2

import android.app.Activity
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.responses.FendeNexResultFactory
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.uicommon.dialog.vipdialog.DialogAction

class DismissVipDialogHandler() : JsBridgeHandler {
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        if (activity is BaseActivity<*>) {
            activity.handleLoadingState(DialogAction.DismissAction)
            callback.onResult(FendeNexResultFactory.createSuccess(traceId))
        } else {
            callback.onResult(
                FendeNexResultFactory.createInfo(
                    traceId,
                    "activity is null or not BaseActivity"
                )
            )
        }
    }
}
