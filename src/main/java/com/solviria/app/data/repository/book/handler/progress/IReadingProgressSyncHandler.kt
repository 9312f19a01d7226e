/*
 * Contract that accepts ReadingProgress updates and offers forceSyncAll and clear.
 */
package com.solviria.app.data.repository.book.handler.progress

interface IReadingProgressSyncHandler {
    fun updateReadingProgress(progress: ReadingProgress)

    fun forceSyncAll()

    fun clear()
}
