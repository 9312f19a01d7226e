/*
 * Reader access used by chunked TTS: fetch utterances near the reading position, convert them to
 * chunk input, find them again by unit id, and move playback; the window lookup returns null
 * unless overridden.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkInput
import org.readium.navigator.media.tts.ExtractedUtterance
import org.readium.r2.shared.publication.Locator

/**
 * 阅读器内容访问抽象：
 * 提供 locator <-> utterance <-> chunk 的转换能力，以及播放定位操作。
 */
interface ChunkContentSession {
    fun toChunk(utterance: ExtractedUtterance): ChunkInput
    /**
     * The default text cap of Int.MAX_VALUE leaves only the count limit in force.
     */
    suspend fun getFollowingUtterances(limit: Int, maxTextChars: Int = Int.MAX_VALUE): List<ExtractedUtterance>
    suspend fun getCurrentUtterance(): ExtractedUtterance?
    suspend fun seek(locator: Locator)
    suspend fun seekForFeeding(locator: Locator)
    fun findUtterance(unitId: String): ExtractedUtterance?
    suspend fun getUtteranceWindow(locator: Locator): ChunkUtteranceWindow? = null
}
