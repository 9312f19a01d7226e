/*
 * Detects the language tag of OCR page text, returning null for blank text, an undetermined result
 * or a failure. A new identification client is created for each call and always closed in finally.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import langid.LanguageIdentification
import langid.LanguageIdentificationOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import logging.AppLog

internal class PdfOcrLanguageDetector {
    suspend fun detect(text: String): String? {
        if (text.isBlank()) {
            AppLog.debug("PdfOcrLanguageDetector: skip language detection because OCR text is blank")
            return null
        }
        val identifier = LanguageIdentification.getClient(
            LanguageIdentificationOptions.LanguageIdentificationOptionsBuilder()
                .setThreshold(LANGUAGE_DETECTION_THRESHOLD)
                .build()
        )
        return try {
            // Only the first 4,000 characters are sent, and results below the 0.5 confidence
            // threshold come back as "und".
            identifier.identifyLanguage(text.take(LANGUAGE_DETECTION_TEXT_LIMIT))
                .await()
                .let { language ->
                    language.takeUnless { it == UNDETERMINED_LANGUAGE }
                        .also { accepted ->
                            AppLog.debug(
                                "PdfOcrLanguageDetector: language detection finished language=$language " +
                                    "accepted=$accepted textLength=${text.length}"
                            )
                        }
                }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than turned into null, so the calling coroutine
            // still stops.
            throw cancelled
        } catch (error: Exception) {
            AppLog.warn(error, "PdfOcrLanguageDetector: language detection failed")
            null
        } finally {
            identifier.close()
        }
    }

    private companion object {
        const val LANGUAGE_DETECTION_THRESHOLD = 0.5f
        const val LANGUAGE_DETECTION_TEXT_LIMIT = 4_000
        const val UNDETERMINED_LANGUAGE = "und"
    }
}
