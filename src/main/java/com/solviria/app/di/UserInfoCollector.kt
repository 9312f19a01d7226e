/*
 * On each user info update, refreshes the crash reporter username, the analytics reader ID and the
 * sync schedule.
 */
package com.solviria.app.di

import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector

internal class UserInfoCollector(
    private val container: AppContainer
) : FlowCollector<UserInfo?> {
    override suspend fun emit(value: UserInfo?) {
        // A null user info sends an empty username.
        container.crashlyticsHandler.updateUsername(value?.nickname ?: "")
        Reader.analytics.setReaderId(value?.readerId)
        // Schedules with the container's current user ID, not an ID taken from the emitted value.
        container.syncScheduler.schedule(container.currentUserId)
    }
}
