/*
 * Returns the start of highlight in content, trying in order: -1 for an empty highlight, the
 * cached position, nextPosition, then a bounded search, and finally fallback.
 */
package app.tts2

/**
 * 位置定位工具
 *
 * 作用：针对移动中的ChunkText精确查找其真实位置
 *
 * 算法：
 * - 如果上次保存的位置，高亮文本未发生，不变
 * - 如果当前朗读位置未变化，高亮文本未发生，不变
 * - 限制到 [utteranceStart, utteranceEnd) 区域内搜索
 * - 回退到传入的 fallback
 */
fun findHighlightPosition(
    content: String,
    highlight: String,
    cachedPosition: Int?,
    nextPosition: Int,
    utteranceStart: Int,
    utteranceEnd: Int,
    fallback: () -> Int,
): Int {
    if (highlight.isEmpty()) {
        return -1
    }
    if (cachedPosition != null && cachedPosition >= 0 && content.startsWith(highlight, cachedPosition)) {
        return cachedPosition
    }
    if (nextPosition >= 0 && content.startsWith(highlight, nextPosition)) {
        return nextPosition
    }
    if (utteranceStart >= 0 && utteranceStart < utteranceEnd && utteranceEnd <= content.length) {
        // The search starts at nextPosition clamped into the utterance. With utterance [10,50) and
        // nextPosition 5 it starts at 10, and a match at 45 of length 8 is rejected for ending
        // past 50.
        val searchStart = nextPosition.coerceIn(utteranceStart, utteranceEnd)
        val found = content.indexOf(highlight, searchStart)
        if (found >= searchStart && found + highlight.length <= utteranceEnd) {
            return found
        }
    }
    return fallback()
}
