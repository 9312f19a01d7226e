package org.readium.r2.streamer.parser.epub

import logging.AppLog
import org.readium.r2.shared.document.format.txt.detector.DefaultTxtLanguageDetector
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import org.readium.r2.shared.util.resource.content.ContentExtractorFactory

/**
 * Detects the language of an EPUB publication by analyzing content from the middle of the reading order.
 *
 * This detector extracts text content from chapters around the middle of the reading order and uses
 * [org.readium.r2.shared.document.format.txt.detector.DefaultTxtLanguageDetector] to identify the language.
 *
 * ## Usage
 *
 * ```kotlin
 * val detector = EpubLanguageDetector(container, readingOrder)
 * val language = detector.detectLanguage() // "ja", "en", etc.
 * ```
 *
 * @param container The publication container for accessing resources
 * @param readingOrder The reading order links to analyze
 * @param extractorFactory Factory for creating content extractors
 */
class EpubLanguageDetector(
    private val container: Container<Resource>,
    private val readingOrder: List<Link>,
    private val extractorFactory: ContentExtractorFactory = ContentExtractorFactory()
) {
    private val txtLanguageDetector = DefaultTxtLanguageDetector()

    companion object {
        private const val TAG = "EpubLanguageDetector"

        /**
         * Extraction stops once this many characters have been collected.
         */
        private const val MAX_CONTENT_LENGTH = 3000
    }

    /**
     * Detect the language of the EPUB content.
     *
     * Collects text from chapters starting at the middle of the reading order to ensure
     * sufficient text for detection (e.g., when a chapter contains mostly images).
     *
     * @return Detected language code (e.g., "ja", "en") or null if detection fails
     */
    suspend fun detectLanguage(): String? {
        if (readingOrder.isEmpty()) {
            AppLog.warn("$TAG: readingOrder is empty")
            return null
        }

        // Start from the middle and extract text from multiple chapters until we have enough
        val middleIndex = readingOrder.size / 2

        // Extract text from chapters starting from middle until we have sufficient content
        val sampleText = extractSampleText(middleIndex)

        // Covers both a null result and text that contains only whitespace or newline separators.
        if (sampleText.isNullOrBlank()) {
            AppLog.warn("$TAG: failed to extract sample text")
            return null
        }

        AppLog.info("$TAG: sample text length = ${sampleText.length}")

        // A detector exception is reported as an unknown language rather than failing the caller.
        return try {
            val language = txtLanguageDetector.detectLanguage(sampleText)
            AppLog.info("$TAG: detected language = $language")
            language
        } catch (e: Exception) {
            AppLog.error(e, "$TAG: language detection failed")
            null
        }
    }

    /**
     * Extract sample text starting from the middle of the reading order.
     *
     * Collects text from chapters after the middle first, then from the chapters before it,
     * until reaching sufficient length.
     *
     * @param startIndex The starting chapter index (middle of the book)
     * @return Collected text or null if no text could be extracted
     */
    private suspend fun extractSampleText(startIndex: Int): String? {
        val textBuilder = StringBuilder()
        // Forward cursor starts at the middle; the backward cursor only runs once the forward one
        // has passed the end.
        var currentIndex = startIndex
        // For a one-item reading order this is -1, so only the forward pass runs.
        var previousIndex = startIndex - 1

        // The limit is checked only between chapters, so the result can exceed 3000 characters by
        // up to one chapter.
        while (textBuilder.length < MAX_CONTENT_LENGTH) {
            // Try to get text from current position
            val text = if (currentIndex < readingOrder.size) {
                extractTextFromResource(currentIndex)
            } else if (previousIndex >= 0) {
                extractTextFromResource(previousIndex)
            } else {
                null
            }

            // Both branches advance the same way; a blank or failed chapter is skipped rather than
            // ending the loop.
            if (!text.isNullOrBlank()) {
                textBuilder.append(text).append("\n")
                if (currentIndex < readingOrder.size) {
                    currentIndex++
                } else if (previousIndex >= 0) {
                    previousIndex--
                } else {
                    // Both cursors are exhausted: every chapter has been tried.
                    break
                }
            } else {
                // Move to next position if current one failed
                if (currentIndex < readingOrder.size) {
                    currentIndex++
                } else if (previousIndex >= 0) {
                    previousIndex--
                } else {
                    break
                }
            }
        }

        val result = textBuilder.toString()
        // Blank output maps to null so the caller logs a single extraction failure.
        return result.ifBlank { null }
    }

    /**
     * Extract text content from a specific resource in the reading order.
     *
     * @param index The index in the reading order
     * @return Extracted text or null if extraction fails
     */
    private suspend fun extractTextFromResource(index: Int): String? {
        // Cursors can step past either end, so out-of-range indices yield null instead of
        // throwing.
        if (index < 0 || index >= readingOrder.size) return null

        val link = readingOrder[index]
        val mediaType = link.mediaType ?: return null

        // Only HTML and XHTML chapters are sampled; images, audio and other types are skipped.
        if (mediaType != MediaType.HTML && mediaType != MediaType.XHTML) {
            return null
        }

        val resource = container[link.url()] ?: return null

        // Extraction errors are logged and swallowed so one broken chapter does not stop sampling
        // the rest.
        return try {
            extractorFactory.create(resource, mediaType)
                ?.read(resource)
                ?.let { result ->
                    when (result) {
                        is Try.Success -> result.value
                        is Try.Failure -> {
                            AppLog.warn("$TAG: failed to extract text from ${link.href}")
                            null
                        }
                    }
                }
        } catch (e: Exception) {
            AppLog.warnException(e, "$TAG: error extracting text from ${link.href}")
            null
        }
    }
}
