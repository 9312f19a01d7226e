/*
 * Answers a bridge call for the start date of the statistics service. It reads no arguments and
 * launches a coroutine on `applicationScope`. It returns the repository value as the success
 * payload, or an error if the lookup throws. `handle` returns before the reply, which comes back
 * through the callback tagged with `traceId`.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.readingstat

import android.app.Activity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory

class GetStatsServiceStartDateHandler(
    private val applicationScope: CoroutineScope,
    private val readingStatRepository: IReadingStatRepository,
) : JsBridgeHandler {

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // `args` and `activity` are not used; every call runs the same lookup.
        applicationScope.launch {
            try {
                val useStatisticFunTime = readingStatRepository.getStatsServiceStartDate()
                ReaderLogger.debug(
                    "RN_GetStatsServiceStartDate",
                    "getStatsServiceStartDate useStatisticFunTime=$useStatisticFunTime"
                )
                // The value is passed straight through as the payload, with no wrapping map and no
                // conversion.
                callback.onResult(
                    FendeNexResultFactory.createSuccess(
                        traceId,
                        useStatisticFunTime
                    )
                )
            } catch (exception: Exception) {
                ReaderLogger.error(
                    "RN_GetStatsServiceStartDate",
                    "getStatsServiceStartDate failed",
                    exception
                )
                // The caller gets only this fixed message; the exception detail stays in the log.
                callback.onResult(
                    FendeNexResultFactory.createError(
                        traceId,
                        "getStatsServiceStartDate error"
                    )
                )
            }
        }
    }

    companion object
}
