/*
 * Pairs a required url with optional JsInvokeOptions, which default to null.
 */
package com.solviria.app.data.jsbridge

data class JsInvokeParams(
    val url: String,
    val options: JsInvokeOptions? = null
)
