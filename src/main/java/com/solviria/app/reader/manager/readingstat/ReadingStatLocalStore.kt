package com.solviria.app.reader.manager.readingstat

import app.reader.service.ReadingIntervalRecord
import app.reader.service.ReadingRecordService
import com.solviria.app.reader.Reader
import java.util.Calendar

/**
 * The reading statistics kept on the device: members' interval rows and guests' notes, questions,
 * finished books and read time, written through the app's [ReadingRecordService] (its local
 * database). Before the app has handed the reader its dependencies there is no store: writes are
 * dropped and reads return nothing. Day boundaries are local-time midnights.
 */
internal class ReadingStatLocalStore(
    private val serviceProvider: () -> ReadingRecordService? = { Reader.getMediaController()?.readingIntervalRepository },
) {

    suspend fun addNote(noteId: String) {
        serviceProvider()?.addGuestNote(noteId)
    }

    suspend fun addQuestion(sequenceId: String) {
        serviceProvider()?.addGuestQuestion(sequenceId)
    }

    suspend fun addFinishedBook(bookId: String) {
        serviceProvider()?.addGuestFinishedBook(bookId)
    }

    /** A guest's read time from [startTime] to [endTime] for [bookId]. */
    suspend fun addReadingInterval(bookId: String, startTime: Long, endTime: Long) {
        serviceProvider()?.addGuestReadingInterval(bookId, startTime, endTime)
    }

    /** Opens a member's interval row starting at [startTime]; null when none was stored. */
    suspend fun insertActiveInterval(bookId: String, startTime: Long): ReadingIntervalRecord? =
        serviceProvider()?.insertActiveInterval(bookId, startTime)

    suspend fun updateActiveEndTime(intervalId: Long, endTimeMillis: Long) {
        serviceProvider()?.updateActiveEndTime(intervalId, endTimeMillis)
    }

    suspend fun finalizeActive(intervalId: Long, endTimeMillis: Long?) {
        serviceProvider()?.finalizeActive(intervalId, endTimeMillis)
    }

    /** Closes the active row at [midnight] and returns the row that continues from there. */
    suspend fun splitActiveAtMidnight(intervalId: Long, midnight: Long): ReadingIntervalRecord? =
        serviceProvider()?.splitActiveAtMidnight(intervalId, midnight)

    suspend fun finalizeAllActiveKeepingEndTime() {
        serviceProvider()?.finalizeAllActiveKeepingEndTime()
    }

    suspend fun deleteInvalidPendingIntervals() {
        serviceProvider()?.deleteInvalidPendingIntervals()
    }

    suspend fun getPendingIntervals(): List<ReadingIntervalRecord> =
        serviceProvider()?.getPendingIntervals().orEmpty()

    suspend fun deleteIntervals(ids: List<Long>) {
        serviceProvider()?.deleteIntervals(ids)
    }

    /** Whether the two times fall on different local days. */
    fun isDifferentDay(firstMillis: Long, secondMillis: Long): Boolean {
        val first = Calendar.getInstance().apply { timeInMillis = firstMillis }
        val second = Calendar.getInstance().apply { timeInMillis = secondMillis }
        return first.get(Calendar.YEAR) != second.get(Calendar.YEAR) ||
            first.get(Calendar.DAY_OF_YEAR) != second.get(Calendar.DAY_OF_YEAR)
    }

    /** The local midnight that starts the day after [timeMillis]. */
    fun nextMidnight(timeMillis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = timeMillis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis
}
