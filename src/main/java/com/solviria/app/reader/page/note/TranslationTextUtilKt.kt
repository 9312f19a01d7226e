/*
 * Finds where a parsed word sits in a translation context's sentence so that it covers the user's
 * selection. It then maps that offset into a whitespace-collapsed copy of the sentence.
 */
package com.solviria.app.reader.page.note

internal fun TranslationSelectionContext.findWordStartIndex(parsedWord: String): Int? {
    if (parsedWord.isEmpty() || selectedTextLength <= 0) return null

    val selectionStart = selectedTextStartInSentence
    val selectionEnd = selectedTextStartInSentence + selectedTextLength
    if (selectionStart < 0 || selectionEnd > sentence.length) return null

    var searchFrom = 0
    // Tries each occurrence in turn, advancing by one so overlaps count, until one spans the whole
    // selection. In "a cat sat on the cat mat" with the selection at 17..20, the "cat" at 2 fails
    // and the one at 17 is returned.
    while (searchFrom <= sentence.length - parsedWord.length) {
        val candidateStart = sentence.indexOf(parsedWord, startIndex = searchFrom)
        if (candidateStart < 0) return null

        val candidateEnd = candidateStart + parsedWord.length
        if (
            candidateStart <= selectionStart &&
            candidateEnd >= selectionEnd
        ) {
            return candidateStart
        }

        searchFrom = candidateStart + 1
    }

    return null
}

private fun normalizeWhitespace(
    text: String,
    trimEnd: Boolean = true,
): String =
    text
        .replace(Regex("[\\r\\n]+"), " ")
        .replace(Regex("\\s+"), " ")
        .let { normalized ->
            if (trimEnd) normalized.trimStart().trimEnd() else normalized.trimStart()
        }

internal fun TranslationSelectionContext.resolveTranslationText(parsedWord: String): ResolvedTranslationText? {
    val wordStartIndex = findWordStartIndex(parsedWord) ?: return null

    val normalizedSentence = normalizeWhitespace(sentence)
    // Normalizing the prefix without trimming its end keeps the single space before the word, so
    // its length is the word's index in the normalized sentence. For "  Hi   there", "there"
    // starts at 7, the prefix becomes "Hi " and the index is 3.
    val normalizedWordStartIndex =
        normalizeWhitespace(sentence.substring(0, wordStartIndex), trimEnd = false).length

    if (normalizedWordStartIndex < 0 || normalizedWordStartIndex + parsedWord.length > normalizedSentence.length) {
        return null
    }

    return ResolvedTranslationText(
        sentence = normalizedSentence,
        wordStartIndex = normalizedWordStartIndex,
    )
}
