package app.translation

/**
 * Selection coordinates within one chapter, from a start paragraph and offset
 * to an end paragraph and exclusive offset.
 */
data class NativeTranslationSelectionRange(
    val chapterIndex: Int,
    val startParagraphIndex: Int,
    val startOffset: Int,
    val endParagraphIndex: Int,
    val endOffsetExclusive: Int,
)
