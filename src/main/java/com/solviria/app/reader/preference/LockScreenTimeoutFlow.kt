/*
 * Wraps a Preferences flow as an Int flow of lock screen timeouts. Each collect call subscribes
 * upstream through a new LockScreenTimeoutCollector.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LockScreenTimeoutFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(LockScreenTimeoutCollector(collector))
    }
}
