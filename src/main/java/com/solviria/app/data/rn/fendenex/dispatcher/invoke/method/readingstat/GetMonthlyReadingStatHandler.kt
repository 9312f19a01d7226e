/*
 * Answers a bridge call for per-month reading statistics between two month strings. `handle`
 * rejects a missing or blank bound with a warning and stops there. Otherwise it fetches the range
 * in a coroutine on `applicationScope`, then replies through the callback with a success payload
 * or an error. `toMap` flattens each month record into the payload's list. Unlike the daily
 * record, each month record also carries `reachedDays`.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.readingstat

import android.app.Activity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.solviria.app.data.repository.readingstat.GuestMonthlyReadingStat
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory

class GetMonthlyReadingStatHandler(
    private val applicationScope: CoroutineScope,
    private val readingStatRepository: IReadingStatRepository,
) : JsBridgeHandler {

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // A non-String value such as a number becomes null here and is then treated as missing.
        val startMonth = args["startMonth"] as? String
        val endMonth = args["endMonth"] as? String
        // An empty or whitespace-only bound fails this check. Any other text is passed on without
        // format or order checks.
        if (startMonth.isNullOrBlank() || endMonth.isNullOrBlank()) {
            callback.onResult(
                FendeNexResultFactory.createWarning(
                    traceId,
                    "startMonth/endMonth missing"
                )
            )
            // Returning before the launch means the repository is untouched when the arguments are
            // incomplete.
            return
        }

        // The reply is sent from the coroutine after `handle` has returned. `traceId` ties it to
        // the request.
        applicationScope.launch {
            try {
                val result = readingStatRepository.getMonthlyReadingStat(
                    startMonth,
                    endMonth
                )
                ReaderLogger.debug(
                    "RN_GetMonthlyReadingStat",
                    "getMonthlyReadingStat startMonth=$startMonth,endMonth=$endMonth,result=$result"
                )
                // A result with no months yields an empty "list" alongside "currentReadingTarget".
                callback.onResult(
                    FendeNexResultFactory.createSuccess(
                        traceId,
                        mapOf(
                            "currentReadingTarget" to result.currentReadingTarget,
                            "list" to result.list.map { it.toMap() }
                        )
                    )
                )
            } catch (exception: Exception) {
                ReaderLogger.error(
                    "RN_GetMonthlyReadingStat",
                    "getMonthlyReadingStat failed",
                    exception
                )
                // Only a fixed message reaches the caller; the exception itself is only logged.
                callback.onResult(
                    FendeNexResultFactory.createError(
                        traceId,
                        "getMonthlyReadingStat error"
                    )
                )
            }
        }
    }

    /**
     * Each field is copied unchanged under a fixed key, including `reachedDays`, which the daily
     * record lacks.
     */
    private fun GuestMonthlyReadingStat.toMap(): Map<String, Any?> = mapOf(
        "month" to month,
        "readingTime" to readingTime,
        "targetReadingTime" to targetReadingTime,
        "readingBooks" to readingBooks,
        "finishedBooks" to finishedBooks,
        "questions" to questions,
        "notes" to notes,
        "reachedDays" to reachedDays
    )

    companion object
}
