/*
 * Error analytics event for a failed network request, adding the request URL to the parent's
 * error-code and message params.
 */
package events2

import events.ErrorEvent

data class ReqFailedEvent(
    private val url: String,
    override val errorCode: String,
    override val errorMsg: String
) : ErrorEvent(errorCode, errorMsg) {
    override val isEnabled: Boolean = true
    override val eventName: String = "NET_REQ_FAILED"

    override fun toParams(): Map<String, Any?> = super.toParams() + mapOf(
        "url" to url
    )
}
