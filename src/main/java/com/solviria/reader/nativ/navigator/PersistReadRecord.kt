package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import com.solviria.reader.nativ.legado.data.entities.ReadRecord
import app.reader.engine.ReaderEngineState

/**
 * Persist a read record for the current book to DB, carrying over its stored read time.
 */
private suspend fun persistReadRecord() {
    val book = ReadBook.book ?: return
    val engine = ReaderEngineState
    // Carries over the stored duration; a book with no stored duration starts at 0.
    val today = engine.readRecordRepository.getDurationByName(book.name) ?: 0L
    // Only lastRead takes a fresh value here; readTime is written back unchanged.
    engine.readRecordRepository.insertRecord(
        ReadRecord(
            bookName = book.name,
            readTime = today,
            lastRead = System.currentTimeMillis(),
        ),
    )
}
