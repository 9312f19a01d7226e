/*
 * Sends each session downstream as its navigator, and sends null when the session itself is null.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.MediaNavigator

internal class RestartSessionMappingCollector(
    private val downstream: FlowCollector<MediaNavigator<*, *, *>?>
) : FlowCollector<MediaService.Session?> {
    override suspend fun emit(value: MediaService.Session?) {
        downstream.emit(value?.navigator)
    }
}
