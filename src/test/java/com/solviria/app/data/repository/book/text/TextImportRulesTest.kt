/*
 * Checks TextImportRules.fileName on four inputs: blank lines and padding around the first real
 * line, a long line that starts with an emoji, characters barred from file names, and text that is
 * all whitespace.
 */
package com.solviria.app.data.repository.book.text

import org.junit.Assert.assertEquals
import org.junit.Test

/** Pasted text is saved as a book named after its first non-blank line. */
class TextImportRulesTest {

    @Test
    fun nameIsFirstNonBlankLineTrimmed() {
        assertEquals("Chapter One.txt", TextImportRules.fileName("\n   \n  Chapter One  \nbody"))
    }

    @Test
    fun nameKeepsTwentyCodePointsAndSurrogatePairsWhole() {
        val line = "\uD83D\uDCD6" + "a".repeat(30)
        // The emoji is one code point made of two chars, so it plus 19 letters is the twenty kept.
        // A cut by char count would split the pair.
        assertEquals("\uD83D\uDCD6" + "a".repeat(19) + ".txt", TextImportRules.fileName(line))
    }

    @Test
    fun charactersNotAllowedInFileNamesAreReplaced() {
        assertEquals("a_b_c_d_.txt", TextImportRules.fileName("a/b:c?d*"))
    }

    @Test(expected = NoSuchElementException::class)
    fun blankTextHasNoName() {
        // Blank text makes fileName throw instead of returning a fallback name.
        TextImportRules.fileName("  \n \t ")
    }
}
