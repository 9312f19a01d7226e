/*
 * Looks up link ranges by chapter index. Plain lookups return a chapter's list or the first range
 * that covers a position, and image links are found by src and occurrence index. A RangeCursor
 * walks one chapter's ranges as reading positions advance. The cursor expects each chapter's
 * ranges sorted by start and positions that mostly increase; a backward step makes it rescan from
 * the first range.
 */
package app.footnote

class LinkRangeTable(
    private val rangesByChapter: Map<Int, List<LinkRange>>,
    private val imageLinksByChapter: Map<Int, Map<String, List<LinkRange>>> = emptyMap(),
) {
    fun rangesForChapter(chapterIndex: Int): List<LinkRange> {
        return rangesByChapter[chapterIndex] ?: emptyList()
    }

    fun cursorForChapter(chapterIndex: Int): RangeCursor {
        return RangeCursor(rangesByChapter[chapterIndex] ?: emptyList())
    }

    /**
     * An occurrence index that is negative or too large falls back to the last occurrence; for
     * example, with 3 occurrences, index 5 returns occurrences[2].
     */
    fun findImageLink(chapterIndex: Int, src: String, occurrenceIndex: Int): LinkRange? {
        val srcMap = imageLinksByChapter[chapterIndex] ?: return null
        val occurrences = srcMap[src] ?: return null
        if (occurrences.isEmpty()) return null
        return if (occurrenceIndex >= 0 && occurrenceIndex < occurrences.size) {
            occurrences[occurrenceIndex]
        } else {
            occurrences.last()
        }
    }

    /**
     * The end is exclusive, and when ranges overlap the first one in list order wins.
     */
    fun findRangeAt(chapterIndex: Int, chapterPos: Int): LinkRange? {
        val ranges = rangesByChapter[chapterIndex] ?: return null
        return ranges.firstOrNull { range ->
            chapterPos in range.chapterPosStart until range.chapterPosEnd
        }
    }

    class RangeCursor(private val ranges: List<LinkRange>) {
        private var index = 0
        private val matched = ArrayList<LinkRange>()
        /**
         * Starting at MIN_VALUE means the first call never triggers a reset.
         */
        private var lastPosition = Int.MIN_VALUE

        /**
         * Each range with a start at or before the position is moved into matched once, then any
         * range not covering the position is dropped, and the most recently started one is
         * returned. With [0,10) and [4,6): position 5 returns [4,6), and position 8 returns
         * [0,10).
         */
        fun advance(chapterPos: Int): LinkRange? {
            // A range dropped from matched can't come back, so stepping backwards must rescan from
            // the start.
            if (chapterPos < lastPosition) {
                reset()
            }
            lastPosition = chapterPos
            while (index < ranges.size && ranges[index].chapterPosStart <= chapterPos) {
                matched.add(ranges[index])
                index++
            }
            matched.removeAll { range ->
                chapterPos !in range.chapterPosStart until range.chapterPosEnd
            }
            return matched.lastOrNull()
        }

        private fun reset() {
            index = 0
            matched.clear()
        }
    }
}
