/*
 * Holds a translation state snapshot: on/off, display mode, languages and per-paragraph states
 * keyed by one Long packed from the chapter and paragraph indices.
 */
package app.translation

import com.solviria.reader.nativ.translation.NativeTranslationDisplayMode

data class NativeTranslationSnapshot(
    val enabled: Boolean = false,
    val displayMode: NativeTranslationDisplayMode = NativeTranslationDisplayMode.BILINGUAL,
    val targetLanguage: String? = null,
    val paragraphs: Map<Long, TranslationParagraphState> = emptyMap(),
    val sourceLanguage: String? = null
) {
    fun getParagraph(chapterIndex: Int, paragraphIndex: Int): TranslationParagraphState? {
        return paragraphs[ParagraphKeys.packKey(chapterIndex, paragraphIndex)]
    }

    /**
     * Pack chapterIndex + paragraphIndex into a Long key.
     * Upper 32 bits = chapterIndex, lower 32 bits = paragraphIndex.
     */
    companion object ParagraphKeys {
        fun packKey(chapterIndex: Int, paragraphIndex: Int): Long {
            // Masking stops a negative paragraphIndex from sign-extending into the chapter bits;
            // for example, chapter 1, paragraph 5 gives 4294967301.
            return (chapterIndex.toLong() shl 32) or (paragraphIndex.toLong() and 0xFFFFFFFFL)
        }
    }
}
