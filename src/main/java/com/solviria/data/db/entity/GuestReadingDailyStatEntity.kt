/*
 * Holds one Room row per day, keyed by the day string, with reading time, target reading time, and
 * four text columns for reading books, finished books, questions and notes, which default to zero
 * or an empty string. The companion's constants name every column, and CREATE_SQL builds the same
 * table by hand, so the class and that statement must change together in names, types and NOT NULL
 * rules.
 */
package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = GuestReadingDailyStatEntity.TABLE_NAME)
data class GuestReadingDailyStatEntity(
    @PrimaryKey
    val day: String,
    @ColumnInfo(name = COLUMN_READING_TIME)
    val readingTime: Int = 0,
    @ColumnInfo(name = COLUMN_TARGET_READING_TIME)
    val targetReadingTime: Int = 0,
    @ColumnInfo(name = COLUMN_READING_BOOKS)
    val readingBooks: String = "",
    @ColumnInfo(name = COLUMN_FINISHED_BOOKS)
    val finishedBooks: String = "",
    @ColumnInfo(name = COLUMN_QUESTIONS)
    val questions: String = "",
    @ColumnInfo(name = COLUMN_NOTES)
    val notes: String = ""
) {
    companion object {
        const val TABLE_NAME = "guest_reading_daily_stat"
        const val COLUMN_DAY = "day"
        const val COLUMN_READING_TIME = "readingTime"
        const val COLUMN_TARGET_READING_TIME = "targetReadingTime"
        const val COLUMN_READING_BOOKS = "readingBooks"
        const val COLUMN_FINISHED_BOOKS = "finishedBooks"
        const val COLUMN_QUESTIONS = "questions"
        const val COLUMN_NOTES = "notes"

        /** 建表 SQL */
        const val CREATE_SQL = """
            CREATE TABLE IF NOT EXISTS `${TABLE_NAME}` (
                `${COLUMN_DAY}` TEXT NOT NULL PRIMARY KEY,
                `${COLUMN_READING_TIME}` INTEGER NOT NULL,
                `${COLUMN_TARGET_READING_TIME}` INTEGER NOT NULL,
                `${COLUMN_READING_BOOKS}` TEXT NOT NULL,
                `${COLUMN_FINISHED_BOOKS}` TEXT NOT NULL,
                `${COLUMN_QUESTIONS}` TEXT NOT NULL,
                `${COLUMN_NOTES}` TEXT NOT NULL
            )
        """
    }
}
