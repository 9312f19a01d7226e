/*
 * Estimates played, remaining and total listening time for a PDF by turning a reading position
 * into a character offset and passing it, with the speed, to PlaybackTimeConverter. The book's
 * character count comes from the repository's OCR text stats: pages with text count as-is, and the
 * other pages are filled in at the average per-page count. Each estimate is cached with the
 * repository generation it was built from, and a mutex serializes rebuilds.
 */
package org.readium.r2.streamer.parser.pdf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import org.readium.r2.streamer.parser.PlaybackTimeConverter
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrLocators
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrRepository

internal class PdfPlaybackProgressService(
    private val filePath: String,
    private val pageCount: Int,
    private val repository: PdfOcrRepository
) : PlaybackProgressService {

    override suspend fun getPlayedMillis(speed: Double, currentLocator: Locator): Long {
        val charPosition = estimateBook().estimateCharPosition(currentLocator)
        return PlaybackTimeConverter.toMillis(charPosition, speed)
    }

    override suspend fun getRemainingMillis(speed: Double, currentLocator: Locator): Long {
        val estimate = estimateBook()
        val charPosition = estimate.estimateCharPosition(currentLocator)
        // Position and total come from one estimate, so both use the same snapshot of the stats.
        return PlaybackTimeConverter.toMillis((estimate.totalCharCount - charPosition).coerceAtLeast(0L), speed)
    }

    override suspend fun getTotalDurationMillis(speed: Double): Long =
        PlaybackTimeConverter.toMillis(estimateBook().totalCharCount, speed)

    private fun estimateFromStats(stats: PdfOcrRepository.PlaybackTextStats): BookCharEstimate {
        val total = pageCount.coerceAtLeast(1)
        // Clamping covered to the page count keeps missingPages from going negative.
        val covered = stats.successfulPageCount.coerceIn(0, total)
        val textChars = stats.successfulTextCharCount.coerceAtLeast(0L)

        val avgPageChars =
            if (covered == 0 || textChars == 0L) {
                300L // default average characters per page when no OCR text is known
            } else {
                (textChars / covered).coerceAtLeast(1L)
            }

        // Pages without OCR text are assumed to hold the average amount of text.
        val missingPages = total - covered
        // Example: 10 pages with 4 covered holding 2000 chars gives an average of 500, so 6
        // missing pages add 3000 for a total of 5000.
        val total2 = (textChars + missingPages * avgPageChars).coerceAtLeast(1L)

        return BookCharEstimate(
            pageCount = total,
            averagePageCharCount = avgPageChars,
            totalCharCount = total2
        )
    }

    // The estimate is cached per repository generation and recomputed once it changes.
    private suspend fun estimateBook(): BookCharEstimate {
        val version = repository.currentGeneration()
        cachedEstimate?.let { cached ->
            if (cached.version == version) return cached.estimate
        }

        return mutex.withLock {
            // The generation is read again under the lock because another coroutine may have
            // rebuilt the cache while this one waited.
            val versionAfterLock = repository.currentGeneration()
            cachedEstimate?.let { cached ->
                if (cached.version == versionAfterLock) return cached.estimate
            }

            val stats = repository.getPlaybackTextStats(filePath)
            val estimate = withContext(Dispatchers.Default) { estimateFromStats(stats) }
            // The estimate is stored under the generation read before the stats were fetched, so a
            // change during the fetch makes the next call rebuild.
            cachedEstimate = CachedBookCharEstimate(versionAfterLock, estimate)
            estimate
        }
    }

    /**
     * Written only while holding the mutex but read without it on the fast path in estimateBook.
     */
    private var cachedEstimate: CachedBookCharEstimate? = null
    private val mutex = Mutex()

    private data class BookCharEstimate(
        val pageCount: Int,
        val averagePageCharCount: Long,
        val totalCharCount: Long
    ) {
        fun estimateCharPosition(locator: Locator): Long {
            val pageIndex = PdfOcrLocators.getPageIndex(locator)
            // Without a page index, the whole-book totalProgression is used, so 0.25 of 5000 gives
            // 1250, and a missing progression gives 0.
            if (pageIndex == null) {
                val progression = locator.locations.totalProgression
                return if (progression != null) {
                    (totalCharCount * progression.coerceIn(0.0, 1.0)).toLong()
                } else {
                    0L
                }
            }

            // An out-of-range page index is clamped to the first or last page.
            val clampedPageIndex = pageIndex.coerceIn(0, pageCount.coerceAtLeast(1) - 1)
            // An OCR character offset wins; otherwise the in-page progression is scaled by the
            // average page size.
            val withinPage = PdfOcrLocators.getCharStartOffset(locator)?.toLong() ?: run {
                val progression = locator.locations.progression
                if (progression != null) {
                    (averagePageCharCount * progression.coerceIn(0.0, 1.0)).toLong()
                } else {
                    0L
                }
            }

            // Example: page index 3, average 500 and offset 120 give 1620, then clamped to the
            // book total.
            val estimated = (averagePageCharCount * clampedPageIndex) + withinPage
            return estimated.coerceIn(0L, totalCharCount)
        }
    }

    private data class CachedBookCharEstimate(
        val version: Long,
        val estimate: BookCharEstimate
    )

    companion object {
        fun createServiceFactory(
            filePath: String,
            pageCount: Int,
            repository: PdfOcrRepository
        ): (Publication.Service.Context) -> PdfPlaybackProgressService {
            // The service context is ignored; every service built shares the same repository.
            return {
                PdfPlaybackProgressService(
                    filePath = filePath,
                    pageCount = pageCount,
                    repository = repository,
                )
            }
        }
    }
}
