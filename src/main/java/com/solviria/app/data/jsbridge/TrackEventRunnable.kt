/*
 * Parses a JSON payload that describes an analytics event and sends it to a tracker chosen by
 * trackType: "elk", "firebase" or "cbas". Any exception, including malformed JSON, is caught and
 * logged at debug level, so run never throws.
 */
package com.solviria.app.data.jsbridge

import app.analytics2.HandlerHolder
import analytics.AnalyticsManager
import app.log.ReaderLogger
import app.web.WebEventTracker
import com.solviria.app.core.extensions.toMap
import org.json.JSONObject

class TrackEventRunnable(
    private val payload: String,
    private val bridge: RalravexJSBridge,
) : Runnable {
    override fun run() {
        try {
            val root = JSONObject(payload)
            val event = root.optString("event")
            // A missing or empty trackType both default to firebase, so
            // {"event":"open","trackType":""} goes to WebEventTracker.
            val trackType = root.optString("trackType", "firebase").ifEmpty { "firebase" }
            val trackAction = root.optString("trackAction")
            // properties may be null; each branch passes it on as is.
            val properties = root.optJSONObject("properties")
            // Runs before the switch, so no tracker sees an event without a name.
            if (event.isNullOrEmpty()) {
                ReaderLogger.error("RalravexJsBridge", "trackEvent: event is null or empty")
                return
            }

            when (trackType) {
                "elk" -> {
                    val handler = HandlerHolder.getHandler()
                    // If no handler is registered, the elk event is silently dropped.
                    handler?.logEvent(event, properties?.toMap(), true)
                }
                "firebase" -> {
                    AnalyticsManager.getTypedService(WebEventTracker::class.java)
                        .trackEvent(event, properties)
                }
                "cbas" -> {
                    bridge.trackCbasEvent(event, trackAction, properties)
                }
                else -> ReaderLogger.error(
                    "RalravexJsBridge",
                    "trackEvent: unsupported trackType=$trackType",
                )
            }
        } catch (e: Exception) {
            ReaderLogger.debug("RalravexJsBridge", "trackEvent error", e)
        }
    }
}
