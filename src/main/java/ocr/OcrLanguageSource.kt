package ocr

import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.publication.Publication

/**
 * A publication service telling the language OCR found in a scanned document (language tags such
 * as "en" or "zh-Hans"); the reader's language resolver reads it when the metadata names none.
 */
interface OcrLanguageSource : Publication.Service {
    /** The detected language tag each time it becomes known or changes. */
    fun observeLanguage(): Flow<String>

    /** Waits until OCR has decided the document's language; null when OCR does not apply. */
    suspend fun awaitLanguage(): String?
}
