/*
 * Declares a single event sink taking an ID, action and string payload.
 */
package tracking2

interface EventLogger {
    fun logEvent(eventID: String, action: String, logmap: String)
}
