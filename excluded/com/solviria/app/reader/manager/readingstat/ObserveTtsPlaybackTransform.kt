package com.solviria.app.reader.manager.readingstat

import com.solviria.app.reader.tts.MediaService
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

/**
 * Forwards every value of the navigator's flow; completes only when that flow does.
 */
private suspend fun FlowCollector<Any?>.observeTtsPlaybackTransform(
    session: MediaService.Session?
) {
    // Without a session or navigator, fall back to a flow holding only null.
    val item = session?.navigator?.c() ?: MutableStateFlow(null)
    emitAll(item)
}
