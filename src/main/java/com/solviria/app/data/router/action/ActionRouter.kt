/*
 * Sends each request to the first handler that claims its action name, or reports UNSUPPORTED
 * through the callback when no handler does.
 */
package com.solviria.app.data.router.action

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.handler.ActionHandler

class ActionRouter(
    private val handlers: List<ActionHandler>
) : ActionExecutor {

    companion object {
        const val TAG = "ActionRouter"
    }

    override fun execute(context: Context, request: ActionRequest) {
        ReaderLogger.debug(TAG, "execute: request=$request")
        // List order settles overlaps: when several handlers claim one action, only the earliest
        // in the list runs.
        val handler = handlers.firstOrNull { it.canHandle(request.action) }
        if (handler == null) {
            request.callback?.invoke(RouteResult.UNSUPPORTED)
            return
        }
        handler.handle(context, request)
    }

}
