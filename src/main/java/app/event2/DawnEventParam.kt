/*
 * Carries an event name, an integer type and a parameter map; only eventParam has no default.
 */
package app.event2

data class DawnEventParam(
    val type: Int = 0,
    val event: String = "",
    val eventParam: Map<String, Any>
)
