/*
 * Describes one displayed paragraph: which source paragraph it comes from and the start and length
 * it covers, plus its optional translation state. The defaults describe an untranslated original
 * with no spans, table, batch or error.
 */
package reader2

import app.translation.FormatSpan
import com.solviria.reader.nativ.translation.NativeTranslationStatus
import table.layout.TableLayoutResult

/**
 * As a data class it supplies copy(), which can change the translation fields while keeping the
 * source position.
 */
data class BookParagraphMetadata(val sourceParagraphIndex: Int,
                                 val sourceStart: Int,
                                 val sourceLength: Int,
                                 val isTranslation: Boolean = false,
                                 val translationText: String? = null,
                                 val translationFormatSpans: List<FormatSpan> = emptyList(),
                                 val translatedTable: TableLayoutResult? = null,
                                 val showTranslationIndicator: Boolean = false,
                                 val translationStatus: NativeTranslationStatus = NativeTranslationStatus.ORIGINAL,
                                 val batchId: String? = null,
                                 val errorMessage: String? = null
)
