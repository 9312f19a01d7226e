package com.solviria.app.data.repository.readingstat

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.withLock

/**
 * Clears the shared in-flight request, but only when it is still the one this caller started.
 */
private suspend fun ReadingStatRepository.clearTodayReadingStatRequest(
    newRequest: Deferred<Result<TodayReadingStatDTO>>,
) {
    // Held under the same mutex that guards assignment, so the identity check and reset are
    // atomic.
    todayReadingStatRequestMutex.withLock {
        // Only clear the shared request if it has not been replaced meanwhile
        if (todayReadingStatRequest === newRequest) {
            todayReadingStatRequest = null
        }
    }
}
