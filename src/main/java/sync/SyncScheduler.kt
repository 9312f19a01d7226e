package sync

import app.log.ReaderLogger
import com.solviria.app.data.repository.book.IBookRepository

/**
 * Syncs the library of a user once when the signed-in user changes (the container calls
 * [schedule] on every user-info emission): the book list and the group list are pulled for the
 * new user. A blank id (signed out, guest without id) or the same id again does nothing.
 */
class SyncScheduler(
    private val bookRepository: () -> IBookRepository,
) {
    private var scheduledUserId: String? = null

    @Synchronized
    fun schedule(userId: String?) {
        if (userId.isNullOrBlank() || userId == scheduledUserId) return
        scheduledUserId = userId
        ReaderLogger.info("SyncScheduler", "schedule: userId=$userId")
        bookRepository().manualSyncBookList()
        bookRepository().syncAllGroupList()
    }
}
