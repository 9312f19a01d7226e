package com.solviria.app.reader.tts.chunk.feed

/**
 * Batch limits of collectWindow: word counting, sentence boundaries and when a batch is full.
 * Written from its callers.
 */
internal object AuditLogger {
    private val BOUNDARY_CHARS = charArrayOf('。', '！', '？', '；', '…', '.', '!', '?', ';', '\n')

    /** Latin words count once each; every CJK character counts as one word. */
    fun countWords(text: String): Int {
        var count = 0
        var inWord = false
        for (ch in text) {
            when {
                Character.isIdeographic(ch.code) -> {
                    count++
                    inWord = false
                }
                Character.isLetterOrDigit(ch) -> {
                    if (!inWord) count++
                    inWord = true
                }
                else -> inWord = false
            }
        }
        return count
    }

    /** Whether the text ends a sentence (trailing spaces and closing quotes ignored). */
    fun endsAtBoundary(text: String): Boolean {
        val trimmed = text.trimEnd(' ', '\t', '"', '\'', '”', '’', '」', '』', ')', '）')
        if (trimmed.isEmpty()) return text.endsWith('\n')
        return trimmed.last() in BOUNDARY_CHARS
    }

    /**
     * A batch is full once either limit is reached and it ends at a sentence boundary; without a
     * boundary it is cut at twice the limit.
     */
    fun isBatchFull(containsBoundary: Boolean, chars: Int, words: Int, maxChars: Int, maxWords: Int): Boolean {
        val limitReached = chars >= maxChars || words >= maxWords
        return limitReached && (containsBoundary || chars >= maxChars * 2 || words >= maxWords * 2)
    }
}
