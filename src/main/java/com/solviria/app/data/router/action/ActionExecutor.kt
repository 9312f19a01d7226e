/*
 * Contract for running a routed action request with an Android context.
 */
package com.solviria.app.data.router.action

import android.content.Context

interface ActionExecutor {

    fun execute(context: Context, request: ActionRequest)
}
