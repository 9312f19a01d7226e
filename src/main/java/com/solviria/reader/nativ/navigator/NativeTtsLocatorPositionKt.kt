/*
 * Finds a chapter character offset for a locator. A valid exact start wins; then the highlight is
 * searched with its before or after text, then alone; last comes progression times length. The
 * second function runs this search only when the chapter's length differs from the recorded source
 * length.
 */
@file:JvmName("NativeTtsLocatorPositionKt")

package com.solviria.reader.nativ.navigator

fun resolveLocatorChapterPosition(
    content: String,
    exactStart: Int?,
    before: String?,
    highlight: String?,
    after: String?,
    progression: Double?,
): Int {
    if (content.isEmpty()) return -1
    // exactStart may equal content.length, one past the last character.
    val validExactStart = exactStart?.takeIf { it in 0..content.length }
    if (validExactStart != null) return validExactStart

    val text = highlight.orEmpty()
    if (text.isNotEmpty()) {
        val beforeText = before.orEmpty()
        if (beforeText.isNotEmpty()) {
            // With before "ab" and the match found at 40, the highlight starts at 42.
            val anchored = content.indexOf("$beforeText$text", startIndex = 0)
            if (anchored >= 0) return anchored + beforeText.length
        }
        val afterText = after.orEmpty()
        if (afterText.isNotEmpty()) {
            val anchored = content.indexOf("$text$afterText", startIndex = 0)
            if (anchored >= 0) return anchored
        }
        // A single-character highlight is not searched alone and falls through to progression.
        if (text.length > 1) {
            val fallback = content.indexOf(text, startIndex = 0)
            if (fallback >= 0) return fallback
        }
    }

    // Progression 0.5 over 200 characters gives 100. A progression of 1.0 is clamped to the last
    // index, 199.
    return progression?.let { (it * content.length).toInt().coerceIn(0, content.lastIndex) } ?: -1
}

fun resolveChangedSnapshotTtsPosition(
    content: String,
    sourceContentLength: Int?,
    before: String?,
    highlight: String?,
    after: String?,
    progression: Double?,
): Int? {
    // Null means the source length is unknown or unchanged.
    if (sourceContentLength == null || sourceContentLength == content.length) return null
    val position = resolveLocatorChapterPosition(
        content = content,
        exactStart = null,
        before = before,
        highlight = highlight,
        after = after,
        progression = progression,
    )
    return position.takeIf { it >= 0 }
}
