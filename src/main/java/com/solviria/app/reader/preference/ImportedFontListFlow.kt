/*
 * Adapts a Preferences flow into a flow of imported ReaderFont lists, wrapping the collector in a
 * new ImportedFontListCollector on every collect call.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import com.solviria.app.reader.data.model.ReaderFont
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ImportedFontListFlow(
    private val upstream: Flow<Preferences>
) : Flow<List<ReaderFont>> {
    override suspend fun collect(collector: FlowCollector<List<ReaderFont>>) {
        upstream.collect(ImportedFontListCollector(collector))
    }
}
