package app.color

/**
 * Set of preserved paragraph indices per chapter.
 * @constructor Create a new [PreservedParagraphs] with the specified preserved paragraphs.
 */
class PreservedParagraphs(preservedByChapter: Map<Int, Set<Int>> = emptyMap()) {

    /**
     * The sets are copied into mutable sets so mergeFrom can add to them without touching the
     * caller's sets.
     */
    private val preservedByChapter: MutableMap<Int, MutableSet<Int>> =
        preservedByChapter.mapValuesTo(mutableMapOf()) { it.value.toMutableSet() }

    /**
     * Checks whether a paragraph is marked as preserved within a chapter.
     */
    fun isPreserved(chapterIndex: Int, paragraphIdx: Int): Boolean {
        // A chapter that is missing gives null, which counts as not preserved.
        return preservedByChapter[chapterIndex]?.contains(paragraphIdx) == true
    }

    fun mergeFrom(other: PreservedParagraphs) {
        for ((chapterIndex, paragraphIdx) in other.preservedByChapter) {
            // Unlike the other merges, this one takes the union per chapter, so existing indices
            // are kept.
            preservedByChapter.getOrPut(chapterIndex) { mutableSetOf() }.addAll(paragraphIdx)
        }
    }
}
