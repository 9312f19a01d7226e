package com.solviria.app.data.repository.readingstat

import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import app.cache.db.ReadingIntervalRecordDao

/**
 * Closes every open interval, then opens one for bookId starting and last active at now.
 */
private suspend fun insertActiveIntervalRecord(
    dao: ReadingIntervalRecordDao,
    bookId: String,
    now: Long,
): ReadingIntervalRecordEntity? {
    // Move every record with status 0 to status 1 before starting a new interval
    dao.updateStatus(
        oldStatus = 0,
        newStatus = 1,
    )
    val id = dao.insert(
        ReadingIntervalRecordEntity(
            bookId = bookId,
            startTime = now,
            lastActiveTime = now,
            status = 0,
        ),
    )
    // Returns null if the inserted row cannot be read back.
    return dao.getById(id)
}
