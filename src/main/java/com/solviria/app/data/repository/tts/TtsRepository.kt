/*
 * Implements ITtsRepository by forwarding every call and flow to the reader's MediaServiceFacade.
 */
package com.solviria.app.data.repository.tts

import com.solviria.app.reader.Reader
import com.solviria.app.reader.tts.MediaServiceFacade
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** [ITtsRepository] over the reader's media service (one session at a time). */
class TtsRepository : ITtsRepository {

    /**
     * A getter, not a stored field: Reader is asked for the facade on each access, so a replaced
     * facade is always the one used.
     */
    private val facade: MediaServiceFacade get() = Reader.getMediaServiceFacade()

    override val playWhenReady: Flow<Boolean> get() = facade.playWhenReady

    /**
     * Stopped means the facade's session flow holds null; any non-null session maps to false.
     */
    override fun isStopped(): Flow<Boolean> = facade.session.map { it == null }

    override fun togglePlayPause() = facade.togglePlayPause()

    override fun pause() = facade.pausePlayback()

    override fun stop() = facade.stop()
}
