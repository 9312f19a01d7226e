/*
 * Holds a pending finished-reading mark for a book on a day, as a Room row whose composite key of
 * day and bookId allows each pair only once.
 */
package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = ReadingFinishedPendingRecordEntity.TABLE_NAME,
    primaryKeys = [
        ReadingFinishedPendingRecordEntity.COLUMN_DAY,
        ReadingFinishedPendingRecordEntity.COLUMN_BOOK_ID,
    ],
)
data class ReadingFinishedPendingRecordEntity(
    @ColumnInfo(name = COLUMN_DAY)
    val day: String,
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,
) {

    companion object {

        const val TABLE_NAME = "reading_finished_pending_record"
        const val COLUMN_DAY = "day"
        const val COLUMN_BOOK_ID = "bookId"

        /**
         * This DDL repeats the entity's columns and composite key. IF NOT EXISTS makes a second
         * run do nothing.
         */
        const val CREATE_SQL = """
            CREATE TABLE IF NOT EXISTS `$TABLE_NAME` (
                `$COLUMN_DAY` TEXT NOT NULL,
                `$COLUMN_BOOK_ID` TEXT NOT NULL,
                PRIMARY KEY(`$COLUMN_DAY`, `$COLUMN_BOOK_ID`)
            )
        """

    }

}
