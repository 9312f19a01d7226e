/*
 * On "import", dispatches UiAction.Idle through UiActionDispatcher from applicationScope and
 * reports SUCCESS.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionRequest
import com.solviria.app.data.router.action.UiAction
import com.solviria.app.data.router.action.UiActionDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ImportActionHandler(
    private val applicationScope: CoroutineScope,
    private val dispatcher: UiActionDispatcher,
) : ActionHandler {
    override fun canHandle(action: String): Boolean {
        return action == "import"
    }

    override fun handle(context: Context, request: ActionRequest) {
        applicationScope.launch {
            dispatcher.dispatch(UiAction.Idle)
        }
        // The callback fires right after the launch, so SUCCESS can reach the caller before the
        // dispatch has run.
        request.callback?.invoke(RouteResult.SUCCESS)
    }
}
