/*
 * Result of one feed batch: units appended, plus character and word totals including the seed.
 */
package com.solviria.app.reader.tts.chunk.feed

data class ChunkFeedStepResult(
    val appended: Int,
    val chars: Int,
    val words: Int
)
