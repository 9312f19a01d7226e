/*
 * Turns a flow of media service sessions into a flow of their navigators by wrapping each
 * collector in the session-mapping collector.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.MediaNavigator

private class RestartSessionMappedFlow(
    private val source: Flow<MediaService.Session?>
) : Flow<MediaNavigator<*, *, *>?> {
    override suspend fun collect(collector:FlowCollector<MediaNavigator<*, *, *>?>) {
        source.collect(RestartSessionMappingCollector(collector))
    }
}
