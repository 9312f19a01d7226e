package ocr

import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.publication.pdf.PdfOcrRequestReason

/**
 * Schedules OCR of the pages of one PDF file: pages asked for now, pages ahead of the reader, and
 * the sample that decides whether OCR applies to the file and which models to use.
 */
internal interface PdfOcrScheduler {
    /** The PDF file this scheduler works on. */
    val filePath: String

    /** The document's language tag once the sample has decided it, or null when OCR does not apply. */
    suspend fun ensureDocumentLanguageTag(): String?

    /** The document's language tag as it becomes known. */
    fun observeDocumentLanguage(): Flow<String>

    /** The page's OCR result, recognized now if no usable one is stored; null when there is none. */
    suspend fun ensurePageOcr(pageIndex: Int, reason: PdfOcrRequestReason): PdfOcrPageEntity?

    /** Queues OCR of [pageIndices] in the background. */
    fun prefetchPages(pageIndices: List<Int>, reason: PdfOcrRequestReason)

    /** The page the reader shows now; viewport work is re-planned around it. */
    fun setCurrentPage(pageIndex: Int)

    /** Stops all work of this scheduler. */
    fun close()
}
