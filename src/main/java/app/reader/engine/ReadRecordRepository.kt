package app.reader.engine

import com.solviria.reader.nativ.legado.data.entities.ReadRecord

/**
 * Stores reading records; last read time is looked up by book name and null means unknown.
 */
interface ReadRecordRepository {
    fun saveRecord(record: ReadRecord)
    fun getLastReadTime(bookName: String): Long?
    /** Stored read duration (readTime) of the book, null when none is stored. */
    fun getDurationByName(bookName: String): Long?
    fun insertRecord(record: ReadRecord) = saveRecord(record)
}
