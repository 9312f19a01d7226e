/*
 * Wraps a network call so that repeated failures block further calls for 60 seconds.
 * requestWithBreaker checks the cooldown and then connectivity, and returns a serialized
 * placeholder when either one blocks the call. Otherwise it runs the request, parses the body into
 * BaseRespModel, and passes the outcome to a failure recorder or to resetBreaker. The counters and
 * the break timestamp live in this singleton, and every caller shares them.
 */
package app.circuit

import android.util.Log
import app.foreground.IgnoredErrorCodes
import common.AppHolder
import common.EventTracker
import common.JsonUtil
import com.solviria.app.core.utils.NetworkChecker
import com.zenvivo.symevan.net.model.resp.BaseRespModel
import com.orhanobut.logger.Logger
import java.lang.reflect.Type

object CircuitBreaker {

    /**
     * Stays at 3 or more after the cooldown until a successful response resets it, so one more
     * plain failure reopens the breaker at once.
     */
    private var failureCount = 0
    /**
     * Only a successful trackInfo request clears this.
     */
    private var cycleCount = 0
    /**
     * Epoch milliseconds when the current break started; 0 means no break.
     */
    private var breakStartTime: Long = 0

    /**
     * One placeholder is shared by all blocked calls, and its code is overwritten on each call, so
     * it is locked while it is set and serialized.
     */
    private var cachedResponse = BaseRespModel()

    private fun isNetworkAvailable(): Boolean {
        return AppHolder.getApplication()?.let { NetworkChecker.isNetworkAvailable(it) } ?: false
    }

    private fun isCircuitOpen(): Boolean {
        val currentTime = System.currentTimeMillis()
        // For example, after a break at t, a call at t+45000 is blocked with 15000 ms left, and a
        // call at t+60000 passes.
        if (breakStartTime > 0 && currentTime - breakStartTime < 60_000) {
            val remainingTime = 60_000 - (currentTime - breakStartTime)
            Logger.d("Circuit breaker is active, cooling down for ${remainingTime}ms")
            return true
        }
        return false
    }

    private fun recordCycleFailure(requestInterface: String, baseUrl: String, appKey: String) {
        synchronized(this) {
            // Successes from interfaces other than trackInfo do not clear this count, so three
            // ignored-code responses open the breaker even if those successes come in between.
            cycleCount++
            if (cycleCount >= 3) {
                breakStartTime = System.currentTimeMillis()
                EventTracker.reportCircuitBreaker(requestInterface, baseUrl, appKey, EventTracker.keywords[2])
                Logger.d("Circuit breaker activated after $cycleCount cycle.")
            }
        }
    }

    private fun recordFailure(immediateBreak: Boolean, requestInterface: String, baseUrl: String, appKey: String) {
        synchronized(this) {
            // Code 70000 arrives here as true and opens the breaker without counting.
            if (immediateBreak) {
                breakStartTime = System.currentTimeMillis()
                Logger.d("Circuit breaker activated immediately.")
                EventTracker.reportCircuitBreaker(requestInterface, baseUrl, appKey, EventTracker.keywords[0])
            } else {
                failureCount++
                if (failureCount >= 3) {
                    breakStartTime = System.currentTimeMillis()
                    Logger.d("Circuit breaker activated after $failureCount failures.")
                    EventTracker.reportCircuitBreaker(requestInterface, baseUrl, appKey, EventTracker.keywords[1])
                }
            }
        }
    }

    private fun resetBreaker(requestInterface: String) {
        synchronized(this) {
            if (failureCount != 0 || breakStartTime != 0L) {
                failureCount = 0
                breakStartTime = 0
                Logger.i("Circuit breaker has been reset.")
            }
            if (requestInterface == "trackInfo" && cycleCount > 0) {
                cycleCount = 0
                Logger.i("globalCycleNumber has been reset to zero.")
            }
        }
    }

    fun requestWithBreaker(request: () -> String, requestInterface: String, baseUrl: String, appKey: String): String {
        // Because the cooldown is checked first, a blocked call reports -100 even when the device
        // is offline.
        if (isCircuitOpen()) {
            return synchronized(cachedResponse) {
                cachedResponse.code = -100
                JsonUtil.toJson(cachedResponse) ?: ""
            }
        }

        if (!isNetworkAvailable()) {
            Logger.d("Network connection is unavailable. Cannot proceed with the request.")
            return synchronized(cachedResponse) {
                cachedResponse.code = -200
                JsonUtil.toJson(cachedResponse) ?: ""
            }
        }

        val responseBody = request()
        // Gson parsing is serialized on JsonUtil, and any exception becomes null, which counts as
        // a plain failure below.
        val baseRespModel: BaseRespModel? = synchronized(JsonUtil) {
            try {
                val baseRespTypeToken: Type = BaseRespTypeToken().type
                JsonUtil.gson.fromJson(responseBody, baseRespTypeToken)
            } catch (e: Exception) {
                Logger.d("JSON parsing error: ${Log.getStackTraceString(e)}")
                null
            }
        }

        if (baseRespModel == null || responseBody == "request exception") {
            Logger.d("Request failed with exception or base response model is null.")
            recordFailure(false, requestInterface, baseUrl, appKey)
        } else if (IgnoredErrorCodes.ignoredCodes.contains(baseRespModel.code)) {
            recordCycleFailure(requestInterface, baseUrl, appKey)
        } else if (baseRespModel.code == 70000) {
            Logger.d("Server is busy, received error code: ${baseRespModel.code}")
            recordFailure(true, requestInterface, baseUrl, appKey)
        } else {
            Logger.e("Request successful, resetting circuit breaker.")
            resetBreaker(requestInterface)
        }

        // The raw body is returned in every case; the breaker only affects later calls.
        return responseBody
    }
}
