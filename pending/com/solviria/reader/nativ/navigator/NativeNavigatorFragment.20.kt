package com.solviria.reader.nativ.navigator

import bs.IntRangeSpec
import com.solviria.reader.nativ.translation.NativeTranslationHighlightCoverageMode
import app.translation.TranslationParagraph
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2

/**
 * Hosts native reading on top of NavigatorFragment and also implements h_2 and a_2, so one
 * instance serves as the navigator and both of those roles.
 */
class NativeNavigatorFragment : NavigatorFragment(), h_2, a_2 {
    internal data class ReflowableSourceProfile(
        val totalBytes: Long,
        val chapterWeights: LongArray
    )

    private data class TranslationChapterSource(
        val revision: Long,
        val bookUrl: String,
        val chapterUrl: String,
        val originalLines: List<String>,
        val paragraphs: List<TranslationParagraph>,
        val sourceContent: String,
        val sourceRanges: List<IntRangeSpec>
    )

    /**
     * The start and end text hashes are stored next to the paragraph offsets.
     */
    internal data class TranslationDecorationAnchor(
        val chapterIndex: Int,
        val startParagraphIndex: Int,
        val startOffset: Int,
        val startTextHash: String,
        val endParagraphIndex: Int,
        val endOffsetExclusive: Int,
        val endTextHash: String,
        val targetLanguage: String
    )

    /**
     * The source offsets are nullable, so a coverage anchor may hold only a paragraph range.
     */
    internal data class TranslationHighlightCoverageAnchor(
        val chapterIndex: Int,
        val startParagraphIndex: Int,
        val endParagraphIndex: Int,
        val mode: NativeTranslationHighlightCoverageMode,
        val sourceStartOffset: Int?,
        val sourceEndOffsetExclusive: Int?
    )

    /**
     * A reading position that names a chapter and a source paragraph, and records whether it
     * points into the translated text or the original.
     */
    internal data class TranslationPageAnchor(
        val chapterIndex: Int,
        val sourceParagraphIndex: Int,
        val isTranslation: Boolean,
        val paragraphOffset: Int
    )
}
