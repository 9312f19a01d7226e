package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Mapping flow for a single preference: emits the stored value, or its default, for each preferences snapshot.
internal class VolumeKeyPageTurnEnabledFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {

    /**
     * Collecting subscribes to the source anew and forwards one Boolean per preferences snapshot,
     * with no caching between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(VolumeKeyPageTurnEnabledFlowCollector<Preferences>(collector = collector))
    }
}
