package com.solviria.app.data.repository.readingstat

import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import app.cache.db.ReadingIntervalRecordDao

private suspend fun splitActiveAtMidnightRecord(
    dao: ReadingIntervalRecordDao,
    id: Long,
    midnight: Long,
): ReadingIntervalRecordEntity? {
    // Returns null when the record is missing or no longer active (status 0).
    val record = dao.getById(id)
        ?.takeIf { it.status == 0 }
        ?: return null

    // An interval that starts at or after midnight needs no split.
    if (midnight <= record.startTime) {
        return record
    }

    // End the current interval at midnight and continue in a fresh one
    dao.finishInterval(
        id = id,
        endTime = midnight,
        expectedOldStatus = 0,
        newStatus = 1,
    )

    // The continuation keeps the book and starts exactly at midnight, so no time is lost or
    // counted twice.
    val newId = dao.insert(
        ReadingIntervalRecordEntity(
            bookId = record.bookId,
            startTime = midnight,
            lastActiveTime = midnight,
            status = 0,
        ),
    )
    return dao.getById(newId)
}
