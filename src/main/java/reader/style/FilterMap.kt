/*
 * Stores filter entries per chapter under an Int key and merges other maps into itself.
 */
package reader.style

/**
 * Per-chapter map of [filter] entries.
 */
class FilterMap(
    entriesByChapter: Map<Int, MutableMap<Int, FilterEntry>> = emptyMap()
) {
    /**
     * Copying the inner maps keeps merges from mutating the caller's maps.
     */
    private val chapters = entriesByChapter.mapValues { it.value.toMutableMap() }.toMutableMap()

    fun mergeFrom(other: FilterMap) {
        for ((chapter, map) in other.chapters) {
            chapters.getOrPut(chapter) { mutableMapOf() }.putAll(map)
        }
    }

    data class FilterEntry(
        val tagName: String,
        val rawValue: String
    )
}
