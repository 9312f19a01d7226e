package app.color

/**
 * Per-chapter side table of paragraph opacity (CSS `opacity`, 0..1).
 * Keyed by [chapterIndex][paragraphIdx]; the reader engine keeps one per book and merges each
 * chapter's table into it.
 */
class ParagraphOpacityTable(opacityByChapter: Map<Int, Map<Int, Float>> = emptyMap()) {

    /** Inner maps are copied so that merges never write into the caller's maps. */
    private val opacityByChapter: MutableMap<Int, MutableMap<Int, Float>> =
        opacityByChapter.mapValues { (_, inner) -> inner.toMutableMap() }.toMutableMap()

    /** The paragraph's opacity, or null when it has none (fully opaque). */
    fun find(chapterIndex: Int, paragraphIdx: Int): Float? = opacityByChapter[chapterIndex]?.get(paragraphIdx)

    /** Entries of [other] replace existing ones for the same chapter and paragraph. */
    fun mergeFrom(other: ParagraphOpacityTable) {
        for ((chapterIndex, paragraphs) in other.opacityByChapter) {
            opacityByChapter.getOrPut(chapterIndex) { mutableMapOf() }.putAll(paragraphs)
        }
    }
}
