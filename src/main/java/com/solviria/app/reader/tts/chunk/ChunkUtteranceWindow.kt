package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.tts.ExtractedUtterance

/**
 * Chunk 播放上下文窗口：三联 utterance。
 */
data class ChunkUtteranceWindow(
    val previous: ExtractedUtterance?,
    val current: ExtractedUtterance,
    val next: ExtractedUtterance?,
)
