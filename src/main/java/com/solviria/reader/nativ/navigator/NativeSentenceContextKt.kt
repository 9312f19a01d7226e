/*
 * Cuts the sentence holding a selection out of chapter text. The sentence range is clamped to the
 * text and leading whitespace is dropped. A result comes back only when the selection starts
 * inside the trimmed, non-blank sentence.
 */
@file:JvmName("NativeSentenceContextKt")

package com.solviria.reader.nativ.navigator

internal fun resolveSentenceTextContext(
    content: String,
    sentenceRange: IntRange,
    selectionStartInChapter: Int,
    selectionLength: Int,
): ResolvedSentenceTextContext? {
    if (content.isEmpty() || sentenceRange.isEmpty()) return null
    val sentenceStart = sentenceRange.first.coerceIn(0, content.length)
    // The range's last index is inclusive, so the end is last + 1. Both ends are clamped, so
    // 5..200 on 100 characters gives 5 until 100.
    val sentenceEnd = (sentenceRange.last + 1).coerceIn(sentenceStart, content.length)
    if (sentenceEnd <= sentenceStart) return null

    val rawSentence = content.substring(sentenceStart, sentenceEnd)
    // trimStart() removes only the leading side, so for "  Hi " this gives 5 - 3 = 2. Only the start
    // uses it, and the end keeps any trailing whitespace.
    val leadingWhitespace = rawSentence.length - rawSentence.trimStart().length
    val trimmedStart = sentenceStart + leadingWhitespace
    if (sentenceEnd <= trimmedStart) return null

    val safeSelectionStart = selectionStartInChapter.coerceIn(0, content.length)
    // Only the selection's start is checked, so a selection running past the sentence end still
    // counts. A zero or negative length returns null.
    val selectionInSentence = selectionLength > 0 &&
        safeSelectionStart >= trimmedStart &&
        safeSelectionStart < sentenceEnd
    if (!selectionInSentence) return null

    val sentence = content.substring(trimmedStart, sentenceEnd)
    if (sentence.isBlank()) return null
    // For a sentence at 10..19 with two leading spaces and a selection starting at 15, the result
    // starts at 12 with an offset of 3.
    return ResolvedSentenceTextContext(
        sentence = sentence,
        sentenceStartInChapter = trimmedStart,
        sentenceEndExclusiveInChapter = sentenceEnd,
        selectedTextStartInSentence = safeSelectionStart - trimmedStart,
    )
}
