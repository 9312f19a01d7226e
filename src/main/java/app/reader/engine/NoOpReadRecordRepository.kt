/*
 * Read-record repository that discards every saved record and reports no last read time or
 * duration for any book.
 */
package app.reader.engine

import com.solviria.reader.nativ.legado.data.entities.ReadRecord

object NoOpReadRecordRepository : ReadRecordRepository {
    override fun saveRecord(record: ReadRecord) {}
    override fun getLastReadTime(bookName: String): Long? = null
    override fun getDurationByName(bookName: String): Long? = null
}
