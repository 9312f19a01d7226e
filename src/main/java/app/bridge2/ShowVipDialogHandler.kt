/*
 * JS bridge handler that passes a new ShowLoadingAction to a BaseActivity host's
 * handleLoadingState and replies with success. For a null or other activity, it replies with an
 * info result instead. The arguments are ignored.
 */
package app.bridge2

import android.app.Activity
import bridge.BridgeCallback
import app.bridge.JsBridgeHandler
import app.responses.FendeNexResultFactory
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.uicommon.dialog.vipdialog.DialogAction

class ShowVipDialogHandler() : JsBridgeHandler {
    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        if (activity is BaseActivity<*>){
            // A fresh action instance is built on each call.
            activity.handleLoadingState(DialogAction.ShowLoadingAction())
            callback.onResult(FendeNexResultFactory.createSuccess(traceId))
        }else{
            callback.onResult(FendeNexResultFactory.createInfo(traceId, "activity is null or not BaseActivity" ))
        }
    }
}
