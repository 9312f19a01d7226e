package app.translation

/**
 * One source paragraph of a chapter, with its formatting spans and optional table.
 */
data class NativeTranslationParagraph(
    val chapterIndex: Int,
    val paragraphIndex: Int,
    val locationKey: String,
    val text: String,
    val sourceStart: Int,
    val formatSpans: List<NativeTranslationFormatSpan> = emptyList(),
    val table: NativeTranslationTable? = null,
    val isCodeBlock: Boolean = false,
)
