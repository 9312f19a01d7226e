/*
 * Shared mutable flag that collectWindow sets once no following utterance is returned.
 */
package com.solviria.app.reader.tts.chunk.feed

internal data class ChunkFeedState(
    var reachedEnd: Boolean = false
)
