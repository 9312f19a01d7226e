/*
 * CFIUtil orders, parses, intersects and merges EPUB CFIs: compareCfi ranks CFI strings by the
 * spine step before '!' and then by the in-chapter CfiPosition, and merged ranges must parse back
 * unchanged.
 */
package org.readium.r2.shared.util.cfi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.html.fullCfi
import org.readium.r2.shared.util.cfi.CFIUtil.CfiPosition

/** Ordering, overlap and merging of EPUB CFIs (highlights and notes are sorted and joined by them). */
class CFIUtilTest {

    private fun pos(vararg steps: Int, offset: Int = 0) = CfiPosition(steps.toList(), offset)

    @Test
    fun positionsCompareStepByStepThenByLengthThenByOffset() {
        // Steps decide first: /4/2 precedes /4/4 although its offset 9 exceeds 0.
        assertTrue(pos(4, 2, offset = 9) < pos(4, 4, offset = 0))
        // When one step list is a prefix of the other, the shorter one sorts first.
        assertTrue(pos(4, 2) < pos(4, 2, 2))
        assertTrue(pos(4, 2, offset = 3) < pos(4, 2, offset = 10))
        assertEquals(0, pos(4, 2, offset = 3).compareTo(pos(4, 2, offset = 3)))
    }

    @Test
    fun cfisOfOneChapterCompareByTheirStart() {
        assertTrue(CFIUtil.compareCfi("epubcfi(/6/4[c1]!/4/2:5)", "epubcfi(/6/4[c1]!/4/2:12)") < 0)
        // Steps compare as numbers, so step 10 follows step 2 whatever the offsets.
        assertTrue(CFIUtil.compareCfi("epubcfi(/6/4[c1]!/4/10:0)", "epubcfi(/6/4[c1]!/4/2:50)") > 0)
        // The idref assertion does not take part in the comparison.
        assertEquals(0, CFIUtil.compareCfi("epubcfi(/6/4[c1]!/4/2:5)", "epubcfi(/6/4!/4/2:5)"))
    }

    @Test
    fun cfisOfDifferentChaptersCompareByTheirPackagePath() {
        // Spine step 4 precedes 6 even though in-chapter step 90 exceeds 2.
        assertTrue(CFIUtil.compareCfi("epubcfi(/6/4!/4/90:0)", "epubcfi(/6/6!/4/2:0)") < 0)
        assertTrue(CFIUtil.compareCfi("epubcfi(/6/10!/4/2:0)", "epubcfi(/6/4!/4/90:0)") > 0)
    }

    @Test
    fun anUnparsableCfiSortsFirst() {
        // An unparsable CFI sorts first from either side, giving exactly -1 or 1.
        assertEquals(-1, CFIUtil.compareCfi("not a cfi", "epubcfi(/6/4!/4/2:0)"))
        assertEquals(1, CFIUtil.compareCfi("epubcfi(/6/4!/4/2:0)", "not a cfi"))
    }

    @Test
    fun packagePathGivesTheReadingOrderIndex() {
        val parsed = CFIUtil.parse("epubcfi(/6/8[chap3]!/4/2,/1:0,/1:7)")!!
        assertEquals(8, parsed.packagePath.spineCFIIndex)
        assertEquals(3, parsed.packagePath.spineRealIndex)
        // Each end joins the common parent /4/2 to its own /1 step and offset.
        assertEquals(pos(4, 2, 1, offset = 0), parsed.partialRange.start)
        assertEquals(pos(4, 2, 1, offset = 7), parsed.partialRange.end)
    }

    @Test
    fun aRangeEndingBeforeItsStartIsRejected() {
        // End offset 3 lies before start offset 9, so parse gives null.
        assertNull(CFIUtil.parse("epubcfi(/6/4!/4/2,/1:9,/1:3)"))
    }

    @Test
    fun rangesAreHalfOpen() {
        // 0 to 10 and 9 to 20 share offset 9, while 10 to 20 only touches the excluded end 10.
        assertTrue(CFIUtil.intersects("epubcfi(/6/4!/4/2,/1:0,/1:10)", "epubcfi(/6/4!/4/2,/1:9,/1:20)"))
        assertFalse(CFIUtil.intersects("epubcfi(/6/4!/4/2,/1:0,/1:10)", "epubcfi(/6/4!/4/2,/1:10,/1:20)"))
        assertFalse(CFIUtil.intersects("epubcfi(/6/4!/4/2,/1:0,/1:10)", "epubcfi(/6/6!/4/2,/1:0,/1:10)"))
    }

    @Test
    fun overlappingPiecesMergeIntoOneRangeAndGapsDoNot() {
        val a = CFIUtil.parse("epubcfi(/6/4!/4/2,/1:5,/1:15)")!!
        val b = CFIUtil.parse("epubcfi(/6/4!/4/2,/1:0,/1:8)")!!
        // a covers 5 to 15 and b covers 0 to 8, so they overlap and the merge spans 0 to 15,
        // though b is listed second.
        val merged = CFIUtil.merge(listOf(a, b))!!
        assertEquals(pos(4, 2, 1, offset = 0), merged.partialRange.start)
        assertEquals(pos(4, 2, 1, offset = 15), merged.partialRange.end)
        assertEquals(merged.partialRange, CFIUtil.parse(merged.raw)!!.partialRange)
        // A locator made from the merged CFI gives back the same range.
        val locations = CFIUtil.withCfiParts(Locator.Locations(), merged.parts)
        assertEquals(merged.partialRange, CFIUtil.parse(locations.fullCfi!!)!!.partialRange)

        val apart = CFIUtil.parse("epubcfi(/6/4!/4/2,/1:20,/1:30)")!!
        // The gap from 15 to 20 keeps these apart, so merge gives null instead of one span.
        assertNull(CFIUtil.merge(listOf(a, apart)))
    }
}
