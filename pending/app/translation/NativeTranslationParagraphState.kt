package app.translation

import com.solviria.reader.nativ.translation.NativeTranslationStatus
import table.layout.TableLayoutResult

/**
 * Translation state of one source paragraph.
 */
data class NativeTranslationParagraphState(
    val chapterIndex: Int,
    val paragraphIndex: Int,
    val status: NativeTranslationStatus,
    val translation: String? = null,
    val formatSpans: List<NativeTranslationFormatSpan> = emptyList(),
    val translatedTable: TableLayoutResult? = null,
    val batchId: String? = null,
)
