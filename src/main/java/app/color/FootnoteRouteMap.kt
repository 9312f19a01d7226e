package app.color

/**
 * Многоглавная карта footnote-backlink paragraph'ов: chapterIndex → paragraphIdx → [FootnoteRouteEntry].
 *
 * `mergeFrom` использует `getOrPut` — один reference на nested `MutableMap` per chapter,
 * entries других merges добавляются в него.
 */
class FootnoteRouteMap(
    routesByChapter: Map<Int, Map<Int, FootnoteRouteEntry>> = emptyMap()
) {

    /**
     * Copies each inner map so that merges and later writes never reach the maps passed in.
     */
    private val routesByChapter: MutableMap<Int, MutableMap<Int, FootnoteRouteEntry>> =
        routesByChapter.mapValues { it.value.toMutableMap() }.toMutableMap()

    /** Объединить другую route map в текущую. Совпадающие key'и перезаписываются. */
    fun mergeFrom(other: FootnoteRouteMap) {
        for ((ch, inner) in other.routesByChapter) {
            // Later merges win: a paragraphIdx already present in the chapter is overwritten by
            // the entry from other.
            routesByChapter.getOrPut(ch) { mutableMapOf() }.putAll(inner)
        }
    }

    /** Найти route entry или null если paragraph не backlink. */
    fun getRoute(chapterIndex: Int, paragraphIdx: Int): FootnoteRouteEntry? =
        routesByChapter[chapterIndex]?.get(paragraphIdx)
}
