package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.o_2

/**
 * Adapts a session flow into a flow of each session's navigator, emitting null when no session
 * exists.
 */
private class RestartSessionMappedFlow(
    private val source: Flow<MediaService.Session?>
) : Flow<o_2<*, *, *>?> {
    override suspend fun collect(collector:FlowCollector<o_2<*, *, *>?>) {
        source.collect(RestartSessionMappingCollector(collector))
    }
}
