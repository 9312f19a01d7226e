package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkInput

/**
 * The units collectWindow gathered for one batch; chars and words include the seed text.
 */
internal data class FeedWindow(
    val units: List<ChunkInput>,
    val chars: Int,
    val words: Int
)
