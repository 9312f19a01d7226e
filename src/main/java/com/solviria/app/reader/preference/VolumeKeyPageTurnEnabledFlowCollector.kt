package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VolumeKeyPageTurnEnabledFlowCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Defaults to true when the key is absent, as the getter and the preference's flow do.
        collector.emit(preferences[volumeKeyPageTurnEnabled] ?: true)
    }
}
