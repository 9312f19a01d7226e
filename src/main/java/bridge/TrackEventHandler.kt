/*
 * Routes a tracking request from a bridge payload to one of three analytics backends, chosen by
 * trackType. The outcome goes back through the callback tagged with the request's traceId. The
 * payload supplies eventName, trackType, trackAction and properties, and a missing or empty
 * eventName ends the call with a warning before anything is logged. Each backend call sits in its
 * own try block, which turns an exception into an error result carrying the exception's message.
 * An unknown or absent trackType gets an info result.
 */
package bridge

import analytics.AnalyticsManager
import analytics.rn.RnAnalyticsEventTracker
import app.analytics2.HandlerHolder
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory
import com.solviria.app.core.cbas.AnalyticsUtil
import bridge.BridgeCallback

class TrackEventHandler {

    fun handle(payload: Map<String, Any?>, traceId: String, callback: BridgeCallback) {
        // A non-String value counts as missing, because the safe cast gives null.
        val eventName = payload["eventName"] as? String
        if (eventName.isNullOrEmpty()) {
            callback.onResult(
                FendeNexResultFactory.createWarning(
                    traceId,
                    "eventName missing"
                )
            )
            return
        }
        val trackType = payload["trackType"] as? String
        val trackAction = payload["trackAction"] as? String
        // The cast checks only that the value is a Map; its key and value types aren't checked at
        // runtime.
        val properties = payload["properties"] as? Map<String, Any?>

        ReaderLogger.debug(
            TAG,
            "handle: eventName=$eventName, trackType=$trackType, properties=$properties"
        )
        // A null trackType falls to the else branch, producing the message "not supported
        // trackType=null".
        when (trackType) {
            "cbas" -> {
                try {
                    // Null property values become empty strings, so {a=null, b=1} turns into {a=,
                    // b=1}. Other values are passed through as they are.
                    val stringProps = properties?.mapValues { it.value ?: "" }?.toMutableMap()
                    // Only "slide" uses trackSlide; "click", any other action and a null action
                    // all go to trackClick.
                    when (trackAction) {
                        "click" -> AnalyticsUtil.trackClick(
                            eventName,
                            stringProps ?: mutableMapOf()
                        )

                        "slide" -> AnalyticsUtil.trackSlide(
                            eventName,
                            stringProps ?: mutableMapOf()
                        )

                        else -> AnalyticsUtil.trackClick(
                            eventName,
                            stringProps ?: mutableMapOf()
                        )
                    }
                    callback.onResult(
                        FendeNexResultFactory.createSuccess(
                            traceId
                        )
                    )
                } catch (e: Exception) {
                    callback.onResult(
                        FendeNexResultFactory.createError(
                            traceId,
                            "cbas error: ${e.message}"
                        )
                    )
                }
            }

            "elk" -> {
                try {
                    // When getHandler returns null, the log call is skipped and success is still
                    // reported.
                    HandlerHolder.getHandler()?.logEvent(eventName, properties, true)
                    callback.onResult(
                        FendeNexResultFactory.createSuccess(
                            traceId
                        )
                    )
                } catch (e: Exception) {
                    callback.onResult(
                        FendeNexResultFactory.createError(
                            traceId,
                            "elk error: ${e.message}"
                        )
                    )
                }
            }

            "firebase" -> {
                try {
                    // A null properties map is sent as an empty map.
                    AnalyticsManager.getTypedService(RnAnalyticsEventTracker::class.java).trackEvent(
                        eventName,
                        properties ?: emptyMap()
                    )
                    callback.onResult(
                        FendeNexResultFactory.createSuccess(
                            traceId
                        )
                    )
                } catch (e: Exception) {
                    callback.onResult(
                        FendeNexResultFactory.createError(
                            traceId,
                            "firebase error: ${e.message}"
                        )
                    )
                }
            }

            else -> callback.onResult(
                FendeNexResultFactory.createInfo(
                    traceId,
                    "not supported trackType=$trackType"
                )
            )
        }
    }

    companion object {
        private const val TAG = "RN_TrackEventHandler"
    }
}
