package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.tts.b_2

/**
 * Chunk 播放上下文窗口：三联 utterance。
 */
data class ChunkUtteranceWindow(
    val previousUtterance: b_2?,
    val currentUtterance: b_2,
    val nextUtterance: b_2?,
)
