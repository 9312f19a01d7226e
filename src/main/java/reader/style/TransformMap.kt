/*
 * Keeps transform entries per chapter under an Int key; merging copies another map's entries into
 * this one.
 */
package reader.style

/**
 * Per-chapter map of [transform] entries.
 */
class TransformMap(
    entriesByChapter: Map<Int, MutableMap<Int, TransformEntry>> = emptyMap()
) {
    private val chapters = entriesByChapter.mapValues { it.value.toMutableMap() }.toMutableMap()

    fun mergeFrom(other: TransformMap) {
        for ((chapter, map) in other.chapters) {
            // Same-key entries are overwritten by the incoming map's.
            chapters.getOrPut(chapter) { mutableMapOf() }.putAll(map)
        }
    }

    data class TransformEntry(
        val tagName: String,
        val classes: List<String>,
        val rawValue: String
    )
}
