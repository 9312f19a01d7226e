/*
 * Declares reading-statistics operations: creating, extending, splitting, finalizing and deleting
 * ReadingIntervalRecordEntity records by id, sending interval and finished-book calls wrapped in
 * Result, and fetching today, daily and monthly stats. Guest counters and a Unit SharedFlow sit
 * alongside, with a nested ICommunicator for book-sync callbacks.
 */
package com.solviria.app.data.repository.readingstat

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.OfflineReadingDotRequest
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import java.text.ParseException
import kotlinx.coroutines.flow.SharedFlow

interface IReadingStatRepository {
    suspend fun intervalDot(records: List<OfflineReadingDotRequest>): Result<Any>
    suspend fun notifyReadingFinished(bookId: String): Result<Any>
    /**
     * Later interval calls take the Long id, not this nullable record.
     */
    suspend fun insertActiveInterval(bookId: String, now: Long): ReadingIntervalRecordEntity?
    suspend fun updateActiveEndTime(id: Long, endTime: Long)
    suspend fun splitActiveAtMidnight(id: Long, midnight: Long): ReadingIntervalRecordEntity?
    suspend fun finalizeActive(id: Long, endTime: Long? = null)
    suspend fun deleteIntervals(ids: List<Long>)
    suspend fun deleteInvalidPendingIntervals()

    suspend fun getTodayReadingStat(): Result<TodayReadingStatDTO>
    suspend fun getTodayReadingStatForHome(): TodayReadingStatDTO
    /**
     * Non-suspending, so it can be called outside coroutines; null is a possible answer.
     */
    fun getCachedTodayReadingStatForHome(): TodayReadingStatDTO?
    suspend fun getDailyReadingStat(startDay: String, endDay: String): GuestDailyReadingStatResult
    @Throws(ParseException::class)
    suspend fun getMonthlyReadingStat(startMonth: String, endMonth: String): GuestMonthlyReadingStatResult
    suspend fun setTargetReadingTime(targetReadingTime: Int): Result<Any>
    suspend fun mergeGuestDailyStat(): Result<Any>
    suspend fun flushReadingFinishedPendingRecords()
    suspend fun finalizeAllActiveKeepingEndTime()
    suspend fun getPendingIntervals(): List<ReadingIntervalRecordEntity>

    suspend fun getTodayGuestReadingStat(): TodayReadingStatDTO

    suspend fun getStatsServiceStartDate(): Long

    suspend fun addGuestFinishedBook(bookId: String)
    suspend fun addGuestNote(noteId: String)
    suspend fun addGuestQuestion(sequenceId: String)
    suspend fun addGuestReadingInterval(bookId: String, startTime: Long, endTime: Long)
    /**
     * Emits Unit only, so collectors must re-query stats after each signal.
     */
    fun getReadingStatChangedFlow(): SharedFlow<Unit>

    interface ICommunicator {
        suspend fun markBooksMetadataSynced(bookIds: List<String>)
    }
}
