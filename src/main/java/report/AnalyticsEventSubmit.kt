package report

import app.analytics2.HandlerHolder
import events.AnalyticsEvent

/**
 * Hands an enabled event to the current ELK handler (without network info); a disabled event, or
 * one submitted before a handler is set, is dropped.
 */
fun AnalyticsEvent.submit() {
    if (!isEnabled) return
    HandlerHolder.getHandler()?.logEvent(eventName, toParams(), false)
}
