/*
 * Holds each chapter's style ranges sorted by start and finds which ranges cover a position. A
 * per-query filter does this, as does a cursor that depends on that sort order. Merging replaces a
 * chapter's whole list rather than combining the lists.
 */
package app.color

/**
 * 按章节索引保存内联样式区间，每章的区间按起点排序。
 */
class InlineStyleRangeMap(chapterRanges: Map<Int, List<InlineStyleRange>>) {

    private val rangesByChapter: MutableMap<Int, List<InlineStyleRange>> =
        chapterRanges.mapValues { (_, ranges) -> ranges.sortedBy { it.chapterPosStart } }.toMutableMap()

    fun getRangesForChapter(chapterIndex: Int): List<InlineStyleRange> =
        rangesByChapter[chapterIndex] ?: emptyList()

    /**
     * 获取章节级随遍历递增的 cursor，由调用方保存并逐次 [RangeCursor.advance]。
     * 若章节无区间，cursor 基于空列表。
     */
    fun cursorForChapter(chapterIndex: Int): RangeCursor =
        RangeCursor(rangesByChapter[chapterIndex] ?: emptyList())

    /** 合并其他 map 的范围到当前。 */
    fun mergeFrom(other: InlineStyleRangeMap) {
        // Chapters present in other overwrite this map's list for that chapter; chapters found
        // only here are kept.
        other.rangesByChapter.forEach { (chapter, ranges) ->
            rangesByChapter[chapter] = ranges.sortedBy { it.chapterPosStart }
        }
    }

    /**
     * 返回包含 chapterPos 的所有区间，兼容重叠区间。
     */
    fun rangesAt(chapterIndex: Int, chapterPos: Int): List<InlineStyleRange> {
        val ranges = rangesByChapter[chapterIndex] ?: return emptyList()
        return ranges.filter { it.containsPos(chapterPos) }
    }

    /**
     * 带状态的区间游标，支持随 chapterPos 递增前进。
     * 非线程安全；若 chapterPos 比上次小，则从头重新扫描。
     */
    class RangeCursor(private val ranges: List<InlineStyleRange>) {
        /**
         * Index of the first range not yet added to active; this works only because ranges are
         * sorted by start.
         */
        private var nextIndex = 0
        private val active = ArrayList<InlineStyleRange>()
        /**
         * Starts at Int.MIN_VALUE so the first advance never resets.
         */
        private var lastPos = Int.MIN_VALUE

        private fun reset() {
            active.clear()
            nextIndex = 0
        }

        fun advance(chapterPos: Int): List<InlineStyleRange> {
            // Going backwards may need ranges that were already dropped from active, so the scan
            // restarts from index 0.
            if (chapterPos < lastPos) reset()
            lastPos = chapterPos
            // For ranges [0,5) and [3,8), advance(4) adds both; advance(6) then drops [0,5) at the
            // removal below.
            while (nextIndex < ranges.size && ranges[nextIndex].chapterPosStart <= chapterPos) {
                active.add(ranges[nextIndex])
                nextIndex++
            }
            active.removeAll { !it.containsPos(chapterPos) }
            // Returns the internal list, which the next advance changes, so a caller keeping it
            // must copy it.
            return active
        }
    }
}
