/*
 * Masks ranges of a chapter's text with spaces so its length and character offsets stay the same
 * while indexOf searches cannot match inside masked parts.
 */
package app.tts2

/**
 * 朗读范围过滤器
 */
class TtsRangeFilter(
    private val rangesByChapter: Map<Int, List<TtsRange>>,
) {

    /**
     * 将章节中的指定区域替换为空格，保持内容长度和 indexOf 不变
     *
     * 空格替换后，indexOf("目标文本") 自动跳过已替换的区域，
     * 因为"目标词"永远不会出现在空格上。
     * 换行符保留，不影响段落分割。
     *
     * @param chapterIndex 章节索引
     * @param source 章节原始文本
     * @return 过滤后的文本（区域内字符被替换为空格），或原样返回
     */
    fun blankOutRanges(chapterIndex: Int, source: String): String {
        val ranges = rangesByChapter[chapterIndex] ?: emptyList()
        if (ranges.isEmpty() || source.isEmpty()) {
            return source
        }
        val chars = source.toCharArray()
        for (range in ranges) {
            // Bounds are clamped into the text, and an end before start masks nothing. Line breaks
            // are kept, so "ab\ncd" with range [1,4) becomes "a \n d".
            var position = range.start.coerceIn(0, chars.size)
            val end = range.end.coerceIn(position, chars.size)
            while (position < end) {
                val c = chars[position]
                if (c != '\n' && c != '\r') {
                    chars[position] = ' '
                }
                position++
            }
        }
        return chars.concatToString()
    }
}
