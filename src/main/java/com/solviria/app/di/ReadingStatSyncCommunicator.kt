/*
 * Lets the reading stat repository mark book metadata as synced by passing the ID list on to the
 * book repository.
 */
package com.solviria.app.di

import com.solviria.app.data.repository.readingstat.IReadingStatRepository

internal class ReadingStatSyncCommunicator(
    private val container: AppContainer
) : IReadingStatRepository.ICommunicator {
    override suspend fun markBooksMetadataSynced(bookIds: List<String>) =
        container.bookRepository.markBooksMetadataSynced(bookIds)
}
