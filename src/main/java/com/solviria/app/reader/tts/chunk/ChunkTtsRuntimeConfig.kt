/*
 * The provider is called on every query, so emotion support can change at runtime.
 */
package com.solviria.app.reader.tts.chunk

/**
 * Chunk 运行时配置。
 */
data class ChunkTtsRuntimeConfig(
    private val enableEmotionProvider: () -> Boolean = { false },
) {
    fun isEmotionEnabled(): Boolean = enableEmotionProvider()
}
