/*
 * Merges guest daily reading stats into a logged-in member's stats whenever the app comes to the
 * foreground; background events do nothing.
 */
package com.solviria.app.di.lifecycle

import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.data.db.manager.GuestDataMigrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lifecycle.LifecycleTask
import app.log.ReaderLogger

class GuestReadingStatMergeTask(
    private val applicationScope: CoroutineScope,
    private val userRepository: IUserRepository,
    private val readingStatRepository: IReadingStatRepository,
    private val appDBManager: GuestDataMigrator,
) : LifecycleTask {
    override fun handleForeground(isFirstForeground: Boolean) {
        // Guests and logged-out users skip the merge; isFirstForeground is ignored, so every
        // foreground event tries it again.
        if (!userRepository.loginInfo.isMemberLogin()) return
        if (appDBManager.database == null) {
            ReaderLogger.debug(LOG_TAG, "handleForeground: database is not ready")
            return
        }
        // The merge runs asynchronously in the application scope, so this callback returns before
        // it finishes, and its result is only logged.
        applicationScope.launch {
            val result = readingStatRepository.mergeGuestDailyStat()
            ReaderLogger.debug(LOG_TAG, "handleForeground: result=$result")
        }
    }

    override fun handleBackground() {
    }

    companion object {
        private const val LOG_TAG = "GuestReadingStatMergeTask"
    }
}
