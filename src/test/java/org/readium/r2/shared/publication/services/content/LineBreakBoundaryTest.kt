/*
 * Builds XHTML utterance locators from a highlight and the text after it, and checks
 * hasLineBreakBoundaryAfter. A newline at the end of the highlight, or in the leading whitespace
 * of the after text, ends the paragraph. So does missing after text or after text made only of
 * spaces.
 */
package org.readium.r2.shared.publication.services.content

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** Paragraph ends as read-aloud sees them (loop-by-paragraph and chunk line breaks rest on it). */
class LineBreakBoundaryTest {

    private fun utterance(highlight: String?, after: String?) =
        Locator(Url("c.xhtml")!!, MediaType.XHTML, text = Locator.Text(highlight = highlight, after = after))

    @Test
    fun aSentenceFollowedByMoreTextOfItsParagraphIsNoBoundary() {
        // The after text holds a space and then more words, so the paragraph goes on.
        assertFalse(utterance("First sentence.", " Second sentence.").hasLineBreakBoundaryAfter())
    }

    @Test
    fun aLineBreakAfterTheSentenceEndsTheParagraph() {
        // The spaces before the newline are passed over.
        assertTrue(utterance("Last sentence.", "  \nNext paragraph").hasLineBreakBoundaryAfter())
        // A newline at the end of the highlight counts as well.
        assertTrue(utterance("Last sentence.\n", "Next paragraph").hasLineBreakBoundaryAfter())
    }

    @Test
    fun nothingAfterTheSentenceEndsTheParagraph() {
        assertTrue(utterance("Last sentence.", null).hasLineBreakBoundaryAfter())
        // After text made only of spaces counts the same as none.
        assertTrue(utterance("Last sentence.", "   ").hasLineBreakBoundaryAfter())
    }
}
