/*
 * Wraps a Preferences flow as an Int flow of progress display ranges. Each collect call subscribes
 * upstream through a new ProgressDisplayRangeCollector.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressDisplayRangeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ProgressDisplayRangeCollector(collector))
    }
}
