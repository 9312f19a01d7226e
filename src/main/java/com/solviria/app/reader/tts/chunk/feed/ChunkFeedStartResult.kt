/*
 * Says whether batch feeding follows the start, and the seed text for it.
 */
package com.solviria.app.reader.tts.chunk.feed

data class ChunkFeedStartResult(
    val shouldFeedAfterStart: Boolean,
    val feedSeedText: String = ""
)
