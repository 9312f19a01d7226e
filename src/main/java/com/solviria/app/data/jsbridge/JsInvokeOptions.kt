/*
 * Holds two nullable flags, closeWeb and reloadWeb, both defaulting to false.
 */
package com.solviria.app.data.jsbridge

data class JsInvokeOptions(
    val closeWeb: Boolean? = false,
    val reloadWeb: Boolean? = false
)
