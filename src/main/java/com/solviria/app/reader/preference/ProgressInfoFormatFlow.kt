package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Mapping flow for a single preference: emits the stored value, or its default, for each preferences snapshot.
internal class ProgressInfoFormatFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {

    /**
     * Each collection of this flow collects the source again, so every preferences snapshot maps
     * to one Int emission.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ProgressInfoFormatFlowCollector<Preferences>(collector = collector))
    }
}
