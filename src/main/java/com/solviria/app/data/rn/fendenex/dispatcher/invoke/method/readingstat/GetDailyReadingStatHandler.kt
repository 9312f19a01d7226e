/*
 * Answers a bridge call for per-day reading statistics between two day strings. `handle` checks
 * both arguments first and answers a warning if either is missing. Otherwise it launches a
 * coroutine on `applicationScope` that asks the repository for the range. It then answers through
 * the callback with a success payload or an error. `toMap` turns each day record into the plain
 * map used in the payload's list.
 */
package com.solviria.app.data.rn.fendenex.dispatcher.invoke.method.readingstat

import android.app.Activity
import app.bridge.JsBridgeHandler
import bridge.BridgeCallback
import com.solviria.app.data.repository.readingstat.GuestDailyReadingStat
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.responses.FendeNexResultFactory

class GetDailyReadingStatHandler(
    private val applicationScope: CoroutineScope,
    private val readingStatRepository: IReadingStatRepository,
) : JsBridgeHandler {

    override fun handle(
        args: Map<String, Any?>,
        traceId: String,
        activity: Activity?,
        callback: BridgeCallback
    ) {
        // A value that is absent or not a String becomes null. For example, a numeric 20240101
        // counts as missing, just like an absent key.
        val startDay = args["startDay"] as? String
        val endDay = args["endDay"] as? String
        // Only null, empty or whitespace-only values are rejected. The format and order of the two
        // days are not checked, so they reach the repository as given.
        if (startDay.isNullOrBlank() || endDay.isNullOrBlank()) {
            callback.onResult(
                FendeNexResultFactory.createWarning(
                    traceId,
                    "startDay/endDay missing"
                )
            )
            // Returning here means no coroutine is launched and the repository is never called for
            // incomplete input.
            return
        }

        // `handle` returns right away, and the reply arrives later through the callback. Every
        // reply carries `traceId` so the caller can match it to its request.
        applicationScope.launch {
            try {
                // Any exception thrown while fetching lands in the catch below instead of escaping
                // the coroutine.
                val result = readingStatRepository.getDailyReadingStat(
                    startDay,
                    endDay
                )
                ReaderLogger.debug(
                    "RN_GetDailyReadingStat",
                    "getDailyReadingStat startDay=$startDay,endDay=$endDay,result=$result"
                )
                // The payload has two keys. The list keeps the repository's order, and an empty
                // result gives an empty list rather than null.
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
                    "RN_GetDailyReadingStat",
                    "getDailyReadingStat failed",
                    exception
                )
                // The caller gets only a fixed message; the exception detail goes to the log
                // alone.
                callback.onResult(
                    FendeNexResultFactory.createError(
                        traceId,
                        "getDailyReadingStat error"
                    )
                )
            }
        }
    }

    /**
     * Values are copied into the map under fixed keys without conversion, so the caller sees the
     * record's own field types.
     */
    private fun GuestDailyReadingStat.toMap(): Map<String, Any?> = mapOf(
        "date" to date,
        "readingTime" to readingTime,
        "targetReadingTime" to targetReadingTime,
        "readingBooks" to readingBooks,
        "finishedBooks" to finishedBooks,
        "questions" to questions,
        "notes" to notes
    )

    companion object
}
