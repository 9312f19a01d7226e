package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VolumeKeyPageTurnEnabledFlowCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Defaults to false when the key is absent, so volume keys turn pages only after the user
        // opts in.
        collector.emit(preferences[volumeKeyPageTurnEnabled] ?: false)
    }
}
