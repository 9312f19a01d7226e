package app.color

/**
 * Per-chapter routing side table for <details> elements.
 * Keyed by [chapterIndex][paragraphIdx] → [DetailsRouteEntry].
 */
class DetailsRouteTable(
  routesByChapter: Map<Int, Map<Int, DetailsRouteEntry>> = emptyMap(),
) {
  /**
   * Inner maps are copied so that later merges never write into the caller's maps.
   */
  private val routesByChapter: MutableMap<Int, MutableMap<Int, DetailsRouteEntry>> =
    routesByChapter.mapValues { (_, inner) -> inner.toMutableMap() }.toMutableMap()

  /** Returns the routing entry for (chapterIndex, paragraphIdx), or null if there is none. */
  fun find(chapterIndex: Int, paragraphIdx: Int): DetailsRouteEntry? =
    routesByChapter[chapterIndex]?.get(paragraphIdx)

  /** Merges another table entry-by-entry. */
  fun mergeFrom(other: DetailsRouteTable) {
    for ((chIdx, paraMap) in other.routesByChapter) {
      // On a clash, entries from other replace existing ones for the same chapter and paragraph.
      // Chapters not in other stay untouched.
      routesByChapter.getOrPut(chIdx) { mutableMapOf() }.putAll(paraMap)
    }
  }
}
