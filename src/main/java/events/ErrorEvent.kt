package events

/** A failure event: its parameters carry the error code and message; subclasses add their own. */
abstract class ErrorEvent(
    open val errorCode: String,
    open val errorMsg: String,
) : AnalyticsEvent {
    override fun toParams(): Map<String, Any?> = mapOf(
        "errorCode" to errorCode,
        "errorMsg" to errorMsg,
    )
}
