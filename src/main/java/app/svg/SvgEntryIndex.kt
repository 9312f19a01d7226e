package app.svg

/**
 * 按 svgIdx 查找 [SvgEntry] 的索引表。
 */
class SvgEntryIndex(private val entriesByIdx: Map<Int, SvgEntry>) {

    /**
     * Returns null for an unknown index.
     */
    fun getEntry(svgIdx: Int): SvgEntry? = entriesByIdx[svgIdx]

    companion object {
        /**
         * Shared empty index. Every lookup on it returns null.
         */
        val EMPTY = SvgEntryIndex(emptyMap())
    }
}
