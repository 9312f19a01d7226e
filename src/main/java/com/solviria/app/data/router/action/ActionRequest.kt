/*
 * Describes one action to run: its name, origin, string parameters and an optional callback for
 * the result.
 */
package com.solviria.app.data.router.action

import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource

data class ActionRequest(
    val action: String,
    val source: RouteSource,
    val params: Map<String, String>,
    val callback: ((RouteResult) -> Unit)? = null
)
