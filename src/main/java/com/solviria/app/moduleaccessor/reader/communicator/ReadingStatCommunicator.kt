/*
 * Adapts the reader module's ReadingRecordService to the app's user and reading-stat repositories.
 * Most calls pass straight through to the reading-stat repository. Calls that return interval
 * records convert repository entities with a private extension. intervalDot maps each
 * ReadingIntervalParam to an OfflineReadingDotRequest before sending it. Login state is read from
 * the user repository on each call, and interval state is kept behind the reading-stat repository.
 */
package com.solviria.app.moduleaccessor.reader.communicator

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.OfflineReadingDotRequest
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import app.reader.service.ReadingIntervalParam
import app.reader.service.ReadingIntervalRecord
import app.reader.service.ReadingRecordService

class ReadingStatCommunicator(
    private val userRepository: IUserRepository,
    private val readingStatRepository: IReadingStatRepository
): ReadingRecordService {

    /**
     * Copies only id, bookId, startTime, endTime and status. Any other field on the entity does
     * not reach the reader side.
     */
    private fun ReadingIntervalRecordEntity.toIntervalRecord() = ReadingIntervalRecord(
        id = id, bookId = bookId, startTime = startTime, endTime = endTime, status = status
    )

    /**
     * Reads loginInfo from the user repository at call time, so the answer follows the current
     * login state rather than a cached value.
     */
    override fun isMemberLogin() = userRepository.loginInfo.isMemberLogin()

    /**
     * A null entity from the repository stays null, so callers must handle the case where no
     * interval was inserted.
     */
    override suspend fun insertActiveInterval(bookId: String, now: Long): ReadingIntervalRecord? =
        readingStatRepository.insertActiveInterval(bookId, now)?.toIntervalRecord()

    /**
     * Uses the same null pass-through as insertActiveInterval. A non-null entity is converted with
     * toIntervalRecord.
     */
    override suspend fun splitActiveAtMidnight(id: Long, midnight: Long): ReadingIntervalRecord? =
        readingStatRepository.splitActiveAtMidnight(id, midnight)?.toIntervalRecord()

    override suspend fun finalizeActive(id: Long, endTime: Long?) = readingStatRepository.finalizeActive(id, endTime)

    override suspend fun updateActiveEndTime(id: Long, endTime: Long) =
        readingStatRepository.updateActiveEndTime(id, endTime)

    override suspend fun deleteIntervals(ids: List<Long>) = readingStatRepository.deleteIntervals(ids)

    override suspend fun finalizeAllActiveKeepingEndTime() = readingStatRepository.finalizeAllActiveKeepingEndTime()

    override suspend fun deleteInvalidPendingIntervals() = readingStatRepository.deleteInvalidPendingIntervals()

    /**
     * Converts each pending entity in order, and an empty repository result gives an empty list.
     */
    override suspend fun getPendingIntervals(): List<ReadingIntervalRecord> =
        readingStatRepository.getPendingIntervals().map { it.toIntervalRecord() }

    override suspend fun notifyReadingFinished(bookId: String): Result<Any> =
        readingStatRepository.notifyReadingFinished(bookId)

    override suspend fun flushReadingFinishedPendingRecords() = readingStatRepository.flushReadingFinishedPendingRecords()

    override suspend fun addGuestNote(noteId: String) = readingStatRepository.addGuestNote(noteId)

    override suspend fun addGuestQuestion(sequenceId: String) = readingStatRepository.addGuestQuestion(sequenceId)

    override suspend fun addGuestFinishedBook(bookId: String) = readingStatRepository.addGuestFinishedBook(bookId)

    override suspend fun addGuestReadingInterval(bookId: String, startTime: Long, endTime: Long) =
        readingStatRepository.addGuestReadingInterval(bookId, startTime, endTime)

    /**
     * Builds each request positionally as (startTime, endTime, bookId). If the order of the
     * request constructor's parameters changes, the values would be assigned to the wrong fields
     * without any compile error.
     */
    override suspend fun intervalDot(records: List<ReadingIntervalParam>): Result<Any> =
        readingStatRepository.intervalDot(records.map { OfflineReadingDotRequest(it.startTime, it.endTime, it.bookId) })
}
