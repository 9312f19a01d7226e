package app.color

/**
 * Paragraph contents keyed by a packed chapter and paragraph index.
 */
class ParagraphContents(contentsByKey: Map<Long, String>) {

    private val contentsByKey: MutableMap<Long, String> = contentsByKey.toMutableMap()

    fun merge(other: ParagraphContents) {
        // For a shared key, other's text overwrites this one.
        contentsByKey.putAll(other.contentsByKey)
    }

    /**
     * Example: toKey(2, 5) = (2 shl 32) or 5 = 8589934597. The mask stops a negative paragraph
     * index from sign-extending into the chapter bits.
     */
    companion object {
        /**
         * Converts the chapter and paragraph indices into a unique key.
         */
        fun toKey(chapterIndex: Int, paragraphIdx: Int): Long =
            (chapterIndex.toLong() shl 32) or (paragraphIdx.toLong() and 0xFFFFFFFFL)
    }
}
