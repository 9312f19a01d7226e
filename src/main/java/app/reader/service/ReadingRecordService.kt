package app.reader.service

import com.solviria.app.core.model.Result

/** Stores reading intervals (for reading statistics) and reports them, for members and guests. */
interface ReadingRecordService {
    fun isMemberLogin(): Boolean

    suspend fun insertActiveInterval(bookId: String, now: Long): ReadingIntervalRecord?

    suspend fun splitActiveAtMidnight(id: Long, midnight: Long): ReadingIntervalRecord?

    suspend fun finalizeActive(id: Long, endTime: Long?)

    suspend fun updateActiveEndTime(id: Long, endTime: Long)

    suspend fun deleteIntervals(ids: List<Long>)

    suspend fun finalizeAllActiveKeepingEndTime()

    suspend fun deleteInvalidPendingIntervals()

    suspend fun getPendingIntervals(): List<ReadingIntervalRecord>

    suspend fun notifyReadingFinished(bookId: String): Result<Any>

    suspend fun flushReadingFinishedPendingRecords()

    suspend fun addGuestNote(noteId: String)

    suspend fun addGuestQuestion(sequenceId: String)

    suspend fun addGuestFinishedBook(bookId: String)

    suspend fun addGuestReadingInterval(bookId: String, startTime: Long, endTime: Long)

    suspend fun intervalDot(records: List<ReadingIntervalParam>): Result<Any>
}

/** One stored reading interval (times in milliseconds; status as the database keeps it). */
data class ReadingIntervalRecord(
    val id: Long,
    val bookId: String,
    val startTime: Long,
    val endTime: Long,
    val status: Int,
)

/** One interval as reported to the server (times in seconds). */
data class ReadingIntervalParam(
    val startTime: Long,
    val endTime: Long,
    val bookId: String,
)
