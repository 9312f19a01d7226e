/*
 * Reacts to each sync state by starting or ending the analytics session, then telling every
 * lifecycle task whether the app is in the foreground or the background.
 */
package com.solviria.app.di

import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector
import sync.SyncState

internal class SyncStateCollector(
    private val container: AppContainer
) : FlowCollector<SyncState> {
    override suspend fun emit(value: SyncState) {
        if (value.isActive) {
            Reader.analytics.session.begin()
        } else {
            Reader.analytics.session.end()
        }
        // Only active states pass their data to the tasks; inactive states call handleBackground
        // with no arguments.
        for (syncTask in container.lifecycleTasks) {
            when (value.isActive) {
                true -> syncTask.handleForeground(value.data)
                false -> syncTask.handleBackground()
            }
        }
    }
}
