/*
 * Checks fullCfi, which builds an epubcfi string from packagePath and partialCfi in
 * otherLocations, or else takes a fragment that is already a CFI.
 */
package org.readium.r2.shared.publication.html

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.readium.r2.shared.publication.Locator

/** The whole EPUB CFI of a locator, which bookmarks and position comparisons are keyed on. */
class LocatorLocationsTest {

    @Test
    fun fullCfiJoinsPackagePathAndPartialCfi() {
        val locations = Locator.Locations(otherLocations = mapOf("packagePath" to "/6/4[c1]", "partialCfi" to "/4/2:5"))
        // The two parts are joined with ! inside epubcfi(...).
        assertEquals("epubcfi(/6/4[c1]!/4/2:5)", locations.fullCfi)
    }

    @Test
    fun withoutBothPartsTheCfiFragmentIsUsed() {
        val locations = Locator.Locations(
            fragments = listOf("t=3", "epubcfi(/6/2!/4/1:0)"),
            otherLocations = mapOf("packagePath" to "/6/2"),
        )
        // Only the fragment starting with epubcfi is taken; t=3 is passed over.
        assertEquals("epubcfi(/6/2!/4/1:0)", locations.fullCfi)
    }

    @Test
    fun noCfiAtAllGivesNull() {
        // A page fragment is not a CFI.
        assertNull(Locator.Locations(fragments = listOf("page=3")).fullCfi)
    }
}
