/*
 * Builds a Readium locator with text before "x", a chosen highlight and charOffsetInChapter 10,
 * then checks trimLocator. Spaces leave the highlight, leading ones are appended to before, and
 * the offset grows by their count; a highlight without spaces, with only spaces or null comes back
 * as the same instance.
 */
package com.solviria.app.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** Trimming a restored TTS locator: spaces around the highlight move into text.before and shift its chapter offset. */
class LocatorTrimTest {

    private fun locator(highlight: String?, offset: Int = 10) = Locator(
        href = Url("c1.xhtml")!!,
        mediaType = MediaType("application/xhtml+xml")!!,
        locations = Locator.Locations(otherLocations = mapOf("charOffsetInChapter" to offset)),
        text = Locator.Text(before = "x", highlight = highlight),
    )

    @Test
    fun leadingSpacesMoveIntoBeforeAndShiftTheOffset() {
        val out = locator("  ab  ").trimLocator()
        assertEquals("ab", out.text.highlight)
        assertEquals("x  ", out.text.before)
        // Two leading spaces give 10 + 2 = 12; the two trailing spaces are dropped, not moved
        // anywhere.
        assertEquals(12, out.locations.otherLocations["charOffsetInChapter"])
    }

    @Test
    fun aLocatorWithoutSpacesOrOnlySpacesIsKept() {
        listOf("ab", "   ", null).forEach { h -> locator(h).let { assertSame(it, it.trimLocator()) } }
    }
}
