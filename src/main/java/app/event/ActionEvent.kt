package app.event

/**
 * Base type of action events
 */
open class ActionEvent(
    open val action: String,
    private val type: EventType,
    open val params: Map<String, String>? = null
)
