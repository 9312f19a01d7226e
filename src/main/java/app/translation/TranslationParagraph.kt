package app.translation

/**
 * One source paragraph of a chapter, with its formatting spans and optional table.
 */
data class TranslationParagraph(
    val chapterIndex: Int,
    val paragraphIndex: Int,
    val locationKey: String,
    val text: String,
    val sourceStart: Int,
    val formatSpans: List<FormatSpan> = emptyList(),
    val table: NativeTranslationTable? = null,
    val isCodeBlock: Boolean = false,
) {
    /** Code blocks and paragraphs without text are shown as they are, never sent for translation. */
    val skipTranslation: Boolean
        get() = isCodeBlock || text.isBlank()
}
