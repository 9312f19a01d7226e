/*
 * Adapts the server-config flow into a flow of BackgroundSound lists. Each collect call subscribes
 * to the source and routes every emission through a new BackgroundSoundCollector, and no mapped
 * values are cached.
 */
package com.solviria.app.moduleaccessor.reader

import backgroundmusic.BackgroundSound
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BackgroundSoundFlow(
    private val source: Flow<List<ServerConfigsDTO.BackgroundMusicDTO>?>
) : Flow<List<BackgroundSound>?> {
    override suspend fun collect(collector: FlowCollector<List<BackgroundSound>?>) {
        source.collect(BackgroundSoundCollector(collector))
    }
}
