/*
 * Estimates played, remaining and total playback time for a text publication by turning a locator
 * into a cumulative offset and passing it to PlaybackTimeConverter. The offset table is built once
 * per service instance, on first use, from each reading-order link's chapter start and end
 * character offsets, and every method reads it. A locator's offset is the total span of all
 * earlier chapters plus its charOffsetInChapter. These counts are therefore character spans, even
 * though the names speak of words.
 */
package org.readium.r2.streamer.parser.txt

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import org.readium.r2.shared.publication.txt.chapterCharEndOffsetInBook
import org.readium.r2.shared.publication.txt.chapterCharStartOffsetInBook
import org.readium.r2.shared.publication.txt.chapterIndex
import org.readium.r2.shared.publication.txt.charOffsetInChapter
import org.readium.r2.streamer.parser.PlaybackTimeConverter

/**
 * Implements timeline duration based on word count.
 */
internal class TxtPlaybackProgressService(
    private val readingOrder: List<Link>,
) : PlaybackProgressService {
    /**
     * cumulativeOffsets[i] is the summed span of the chapters before index i, with one extra slot
     * so that the last entry is the book total.
     */
    private data class PlaybackIndex(
        val cumulativeOffsets: LongArray,
        val bookTotalWordCount: Long,
    )

    private val playbackIndex: PlaybackIndex by lazy {
        buildPlaybackIndex(readingOrder)
    }

    private val totalWordCount: Long
        get() = playbackIndex.bookTotalWordCount

    override suspend fun getPlayedMillis(
        speed: Double,
        currentLocator: Locator,
    ): Long {
        val cumulativeWordOffset = locatorWordOffset(currentLocator)
        return PlaybackTimeConverter.toMillis(cumulativeWordOffset, speed)
    }

    override suspend fun getRemainingMillis(
        speed: Double,
        currentLocator: Locator,
    ): Long {
        val cumulativeWordOffset = locatorWordOffset(currentLocator)
        // Remaining time is the book total minus the locator's offset, taken from the same table
        // that getPlayedMillis uses.
        val remainingCumulativeWords = totalWordCount - cumulativeWordOffset
        return PlaybackTimeConverter.toMillis(remainingCumulativeWords, speed)
    }

    override suspend fun getTotalDurationMillis(speed: Double): Long =
        PlaybackTimeConverter.toMillis(totalWordCount, speed)

    private fun locatorWordOffset(currentLocator: Locator): Long {
        // A locator without chapterIndex or charOffsetInChapter counts from zero. An index outside
        // the table adds nothing for earlier chapters, so such a locator maps to the book start
        // plus its in-chapter offset.
        val chapterIndex = currentLocator.locations.chapterIndex ?: 0
        val charOffsetInChapter = currentLocator.locations.charOffsetInChapter ?: 0

        val cumulativeBeforeChapter = playbackIndex.cumulativeOffsets.getOrNull(chapterIndex) ?: 0L

        return cumulativeBeforeChapter + charOffsetInChapter
    }

    public companion object {
        public fun createFactory(
            readingOrder: List<Link>,
        ): (Publication.Service.Context) -> TxtPlaybackProgressService =
            {
                TxtPlaybackProgressService(readingOrder)
            }

        private fun buildPlaybackIndex(readingOrder: List<Link>): PlaybackIndex {
            val cumulativeOffsets = LongArray(readingOrder.size + 1)
            readingOrder.forEachIndexed { index, link ->
                val start = link.properties.chapterCharStartOffsetInBook ?: 0L
                val end = link.properties.chapterCharEndOffsetInBook ?: 0L
                // Each chapter counts for at least 1, so missing or inverted offsets still advance
                // the table. For example, start 100 and end 350 give a span of 250, making the
                // first entries 0 then 250.
                val span = (end - start).coerceAtLeast(1)
                cumulativeOffsets[index + 1] = cumulativeOffsets[index] + span
            }
            // With an empty reading order the array holds a single zero, so the total is 0.
            val total = cumulativeOffsets.last()
            return PlaybackIndex(cumulativeOffsets, total)
        }
    }
}
