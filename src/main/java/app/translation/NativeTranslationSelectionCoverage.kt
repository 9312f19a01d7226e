package app.translation

/**
 * Summary of the paragraphs a selection covers and whether it contains source
 * and translation text, with optional source char offsets.
 */
data class NativeTranslationSelectionCoverage(
    val chapterIndex: Int,
    val startParagraphIndex: Int,
    val endParagraphIndex: Int,
    val containsSource: Boolean,
    val containsTranslation: Boolean,
    val sourceStartOffset: Int? = null,
    val sourceEndOffsetExclusive: Int? = null,
)
