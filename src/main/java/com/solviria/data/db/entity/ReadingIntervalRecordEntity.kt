/*
 * Stores one reading interval per row, with a book id, a start time, an end time and a status
 * integer, under a generated Long id. The companion object holds the column names and a CREATE
 * statement that mirrors the annotations.
 */
package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = ReadingIntervalRecordEntity.TABLE_NAME,
)
/**
 * Leaving id at 0L lets Room assign the next generated key on insert.
 */
data class ReadingIntervalRecordEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = COLUMN_ID)
    val id: Long = 0L,
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,
    @ColumnInfo(name = COLUMN_START_TIME)
    val startTime: Long,
    @ColumnInfo(name = COLUMN_END_TIME)
    val endTime: Long,
    @ColumnInfo(name = COLUMN_STATUS)
    val status: Int,
) {

    companion object {

        const val TABLE_NAME = "reading_interval_record"

        const val COLUMN_ID = "id"
        const val COLUMN_BOOK_ID = "bookId"
        const val COLUMN_START_TIME = "startTime"
        const val COLUMN_END_TIME = "endTime"
        const val COLUMN_STATUS = "status"

        /**
         * AUTOINCREMENT matches autoGenerate = true, so SQLite never reuses the ids of deleted
         * rows.
         */
        const val CREATE_SQL = """
            CREATE TABLE IF NOT EXISTS `$TABLE_NAME` (
                `$COLUMN_ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `$COLUMN_BOOK_ID` TEXT NOT NULL,
                `$COLUMN_START_TIME` INTEGER NOT NULL,
                `$COLUMN_END_TIME` INTEGER NOT NULL,
                `$COLUMN_STATUS` INTEGER NOT NULL
            )
        """

    }

}
