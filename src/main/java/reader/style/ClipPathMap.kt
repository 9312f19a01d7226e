/*
 * Stores clip-path entries per chapter under an Int key and merges other maps into itself.
 */
package reader.style

/**
 * Per-chapter map of [clip-path] entries.
 */
class ClipPathMap(
    entriesByChapter: Map<Int, MutableMap<Int, ClipPathEntry>> = emptyMap()
) {
    private val chapters = entriesByChapter.mapValues { it.value.toMutableMap() }.toMutableMap()

    fun mergeFrom(other: ClipPathMap) {
        for ((chapter, map) in other.chapters) {
            // On a shared key, the incoming entry replaces the existing one.
            chapters.getOrPut(chapter) { mutableMapOf() }.putAll(map)
        }
    }

    data class ClipPathEntry(
        val tagName: String,
        val rawValue: String
    )
}
