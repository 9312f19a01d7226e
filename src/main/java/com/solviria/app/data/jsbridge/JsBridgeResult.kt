/*
 * Maps each bridge outcome to a fixed numeric code and text message, with 0 meaning SUCCESS and 1
 * to 4 the failures.
 */
package com.solviria.app.data.jsbridge

enum class JsBridgeResult(
    val code: Int,
    val message: String
) {
    SUCCESS(0, "success"),
    PARAM_ERROR(1, "param error"),
    UNSUPPORTED(2, "unsupported scheme"),
    EXECUTE_FAILED(3, "execute failed"),
    PERMISSION_DENIED(4, "permission denied");

    companion object
}
