package com.solviria.app.data.router.action.handler

import android.content.Context
import com.solviria.app.data.router.action.ActionRequest

/**
 * Business action handler such as share / save image / feedback submitted.
 */
interface ActionHandler {

    /**
     * Matched against the raw action string; exact, case-sensitive comparison in every handler
     * shown.
     */
    fun canHandle(action: String): Boolean

    fun handle(context: Context, request: ActionRequest)
}
