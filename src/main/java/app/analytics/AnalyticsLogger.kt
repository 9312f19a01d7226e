/*
 * Accepts an event's module, id and optional parameter map, but the empty body records nothing.
 */
package app.analytics

internal object AnalyticsLogger {
    fun logEvent(module: String, eventId: String, params: Map<String, Any?>?) {}
}
