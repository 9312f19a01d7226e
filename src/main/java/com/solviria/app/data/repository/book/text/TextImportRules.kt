package com.solviria.app.data.repository.book.text

object TextImportRules {
    const val MAX_CHARACTERS = 200_000

    fun fileName(text: String): String {
        // Throws NoSuchElementException when the text is empty or entirely blank.
        val first = text.lineSequence().first { it.isNotBlank() }.trim()
        // First 20 code points of the first non-blank line, with characters not allowed in file names replaced
        val title = first.substring(0, first.offsetByCodePoints(0, minOf(20, first.codePointCount(0, first.length))))
            .map { char ->
                when {
                    // Counting code points keeps surrogate pairs whole, so a 25-character line
                    // becomes a 20-character name plus ".txt".
                    char.isISOControl() -> '_'
                    char in "\\/:*?\"<>|" -> '_'
                    else -> char
                }
            }.joinToString(separator = "")

        return "$title.txt"
    }
}
