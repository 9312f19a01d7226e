/*
 * Merges guest daily reading stats, then refreshes user info only when the merge succeeds with
 * data equal to true.
 */
package com.solviria.app.di

import com.solviria.app.core.model.Result
import app.log.ReaderLogger

internal suspend fun AppContainer.mergeGuestDailyStat() {
    val result = readingStatRepository.mergeGuestDailyStat()
    ReaderLogger.debug(logTag, "loginTypeFlow mergeGuestDailyStat: result=$result")
    // A failure, a false result or non-boolean data leaves user info unrefreshed.
    if (result is Result.Success<*> && result.data == true) {
        userRepository.refreshUserInfo()
    }
}
