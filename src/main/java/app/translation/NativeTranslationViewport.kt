/*
 * Tracks loaded translation paragraphs and which paragraph indices are on screen; a paragraph is
 * visible only when its index is in that set.
 */
package app.translation

data class NativeTranslationViewport(
    val paragraphs: List<TranslationParagraph> = emptyList(),
    val visibleParagraphIndices: Set<Int> = emptySet()
) {
    /** The paragraphs currently on screen, in reading order. */
    val visibleParagraphs: List<TranslationParagraph>
        get() = paragraphs.filter(::isVisible)

    fun isVisible(paragraph: TranslationParagraph): Boolean {
        return paragraph.paragraphIndex in visibleParagraphIndices
    }
}
