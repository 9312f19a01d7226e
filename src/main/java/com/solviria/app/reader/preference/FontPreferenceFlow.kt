/*
 * Adapts a Preferences flow into a flow of font preference maps, wrapping the collector in a new
 * FontPreferenceCollector on every collect call.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FontPreferenceFlow(
    private val upstream: Flow<Preferences>
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(FontPreferenceCollector(collector))
    }
}
