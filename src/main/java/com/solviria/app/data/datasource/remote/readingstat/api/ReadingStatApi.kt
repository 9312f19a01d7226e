/*
 * Declares the suspend calls for reading statistics, each returning a Result. Five of the six
 * return Result<Any>, so callers can only check whether they succeeded; getTodayReadingStat is the
 * only one with a typed payload.
 */
package com.solviria.app.data.datasource.remote.readingstat.api

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.MergeGuestDailyStatRequest
import com.solviria.app.data.model.dto.request.OfflineReadingDotRequest
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO

interface ReadingStatApi {
    suspend fun setUseStatisticFunTime(): Result<Any>
    suspend fun mergeGuestDailyStat(request: MergeGuestDailyStatRequest): Result<Any>
    suspend fun getTodayReadingStat(): Result<TodayReadingStatDTO>
    /**
     * Sends the whole list of offline records in one call instead of one call per record.
     */
    suspend fun intervalDot(records: List<OfflineReadingDotRequest>): Result<Any>
    suspend fun notifyReadingFinished(bookId: String): Result<Any>
    suspend fun setTargetReadingTime(targetReadingTime: Int): Result<Any>
}
