/*
 * Turns a chunk playback event into a highlight locator: the event's packet id finds the
 * utterance, its start and end indices are clamped into that utterance's text, and the resulting
 * range yields a locator carrying native token extras.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.chunk.ChunkMeta
import com.solviria.reader.nativ.navigator.nativeTtsTokenLocationExtras
import org.readium.navigator.media.tts.locatorForRange
import org.readium.r2.shared.publication.Locator

/**
 * 将 Chunk 播放事件映射为 Readium 高亮定位对象。
 */
class ChunkHighlightMapper(private val contentSession: ChunkContentSession) {
    data class MappedHighlight(
        val tokenLocator: Locator,
        val range: IntRange,
    )

    /**
     * 输入 Chunk 事件 -> 定位 Utterance -> 生成高亮定位范围。
     */
    fun mapEventToHighlight(event: ChunkMeta): MappedHighlight? {
        /**
         * An event whose packet id matches no known utterance produces no highlight.
         */
        val utterance = contentSession.findUtterance(event.packetId) ?: return null
        val maxLength = utterance.text.length
        val startIndex = event.startIndex.coerceIn(0, maxLength)
        /**
         * The end is clamped to at least the start, so with text length 10, start 12 and end 15
         * both become 10 and the range is empty.
         */
        val endIndex = event.endIndex.coerceIn(startIndex, maxLength)
        if (endIndex <= startIndex) {
            return null
        }

        val range = startIndex until endIndex
        val baseLocator = utterance.locator.locatorForRange(range)
        val baseOtherLocations = baseLocator.locations.otherLocations
        return MappedHighlight(
            tokenLocator = baseLocator.copy(
                locations = baseLocator.locations.copy(
                    otherLocations = nativeTtsTokenLocationExtras(
                        utterance.locator.locations.otherLocations,
                        baseOtherLocations,
                        startIndex,
                        endIndex,
                    ),
                ),
            ),
            range = range,
        )
    }
}
