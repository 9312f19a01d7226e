package app.translation

import com.solviria.reader.nativ.translation.NativeTranslationStatus
import table.layout.TableLayoutResult

/**
 * Translation state of one source paragraph.
 */
data class TranslationParagraphState(
    val chapterIndex: Int,
    val paragraphIndex: Int,
    val status: NativeTranslationStatus,
    val translation: String? = null,
    val formatSpans: List<FormatSpan> = emptyList(),
    val translatedTable: TableLayoutResult? = null,
    val batchId: String? = null,
)
