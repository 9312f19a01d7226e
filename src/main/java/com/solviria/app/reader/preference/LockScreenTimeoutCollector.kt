/*
 * Reads lockScreenTimeoutMinutes from each Preferences snapshot and emits it downstream, emitting
 * -1 when the key has no stored value.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LockScreenTimeoutCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[lockScreenTimeoutMinutes] ?: -1)
    }
}
