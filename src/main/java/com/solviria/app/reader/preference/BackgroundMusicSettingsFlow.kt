/*
 * Adapts a preferences flow into a flow of music settings: each collection subscribes upstream
 * once, and a fresh collector converts every snapshot in order.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import backgroundmusic.BackgroundMusicSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackgroundMusicSettingsFlow(
    private val upstream: Flow<Preferences>
) : Flow<BackgroundMusicSettings> {
    override suspend fun collect(collector: FlowCollector<BackgroundMusicSettings>) {
        upstream.collect(BackgroundMusicSettingsCollector(collector))
    }
}
