package com.solviria.reader.nativ.css

/**
 * Bölüm indeksine göre paragraf stilleri.
 */
class ChapterStyles(stylesByChapter: Map<Int, Array<ParagraphStyle>>) {
    /**
     * Copied into a private mutable map so merge does not write into the caller's map.
     */
    private val stylesByChapter: MutableMap<Int, Array<ParagraphStyle>> = stylesByChapter.toMutableMap()

    /** other'ın bölümlerini mevcut tabloya ekler (aynı bölümde other üstün). */
    fun merge(other: ChapterStyles) {
        // putAll replaces whole chapters; an other chapter's paragraph array is never combined
        // with the existing one.
        stylesByChapter.putAll(other.stylesByChapter)
    }

    /**
     * An unknown chapter or an out-of-range or negative index yields the default style instead of
     * failing.
     */
    fun styleFor(chapterIndex: Int, paragraphIdx: Int): ParagraphStyle =
        stylesByChapter[chapterIndex]
            ?.getOrNull(paragraphIdx)
            ?: ParagraphStyle.DEFAULT
}
