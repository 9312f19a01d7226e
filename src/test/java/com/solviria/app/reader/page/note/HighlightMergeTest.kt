/*
 * Checks how CfiRelationAnalyzer groups a selection against existing underlines and notes, along
 * with its counts and its merged range. It also checks the chapter headers and items that
 * buildNoteItems produces. The helpers build highlights positioned by a parsed range CFI inside
 * one spine item. Their locator otherLocations can also carry a translation selection, and the
 * second test shows that those positions, not the CFI, decide the grouping.
 */
package com.solviria.app.reader.page.note

import app.reader.highlight.Highlight
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.widget.note.buildNoteItems
import app.reader.note.NoteChapterUiState
import app.reader.note.NoteUiState
import app.reader.note.UnderlineUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.cfi.CFIUtil.CfiCompareResult
import org.readium.r2.shared.util.mediatype.MediaType

/** Highlight merging: how a selection relates to the notes and underlines around it, and the merged range; the note list built from highlights. */
class HighlightMergeTest {

    /**
     * Range CFI in the given spine step, from offset start to offset end of the same text node;
     * cfi(4, 10, 20) and cfi(6, 10, 20) differ only in spine item.
     */
    private fun cfi(spine: Int, start: Int, end: Int) = CFIUtil.parse("epubcfi(/6/$spine!/4/2,/1:$start,/1:$end)")!!

    private fun locator(extra: Map<String, Any> = emptyMap()) =
        Locator(Url("c.html")!!, MediaType.HTML, locations = Locator.Locations(otherLocations = extra))

    /**
     * Only NOTE highlights get note text; the quote is "text <id>", which the note list test reads
     * back.
     */
    private fun highlight(id: String, style: HighlightStyle, cfi: CFIUtil.ParsedCfi, chapter: String = "C", extra: Map<String, Any> = emptyMap()) =
        Highlight(id, "", "b", cfi.raw, "text $id", chapter, style, false, note = if (style == HighlightStyle.NOTE) "n $id" else null,
            parsedCfi = cfi, locator = locator(extra))

    @Test
    fun selectionIsGroupedByRelationAndMergesWithWhatItTouches() {
        val selection = cfi(4, 10, 20)
        val overlapping = highlight("u1", HighlightStyle.UNDERLINE, cfi(4, 15, 30))
        val inside = highlight("n1", HighlightStyle.NOTE, cfi(4, 12, 14))
        val apart = highlight("n2", HighlightStyle.NOTE, cfi(4, 40, 50))
        val otherChapter = highlight("n3", HighlightStyle.NOTE, cfi(6, 10, 20))
        // A is the selection and B each highlight: u1 at 15–30 overlaps 10–20, n1 at 12–14 lies
        // inside it, n2 at 40–50 comes after it, and n3 in spine 6 lands in no group.
        val groups = CfiRelationAnalyzer.groupRelations(selection, listOf(overlapping), listOf(inside, apart, otherChapter), null)
        assertEquals(listOf("u1"), groups[CfiCompareResult.OVERLAP]!!.map { it.target.id })
        assertEquals(listOf("n1"), groups[CfiCompareResult.A_CONTAINS_B]!!.map { it.target.id })
        assertEquals(listOf("n2"), groups[CfiCompareResult.A_BEFORE_B]!!.map { it.target.id })
        assertNull(groups[CfiCompareResult.DIFFERENT_SPINE])
        val intersecting = CfiCompareResult.getIntersectingResults()
        // Only the intersecting relations are counted, so n2, which lies after the selection, is
        // left out: that gives one note and one underline.
        assertEquals(1, CfiRelationAnalyzer.countRelations(groups, intersecting, HighlightStyle.NOTE))
        assertEquals(1, CfiRelationAnalyzer.countRelations(groups, intersecting, HighlightStyle.UNDERLINE))

        // The union of selection 10–20, note 12–14 and underline 15–30 gives 10–30; with only the
        // disjoint 40–50 there is nothing to merge, and the result is null.
        val merged = CfiRelationAnalyzer.mergeIntersecting(selection, listOf(inside.parsedCfi), listOf(overlapping.parsedCfi))!!
        assertEquals(cfi(4, 10, 30).partialRange, merged.partialRange)
        assertNull(CfiRelationAnalyzer.mergeIntersecting(selection, listOf(apart.parsedCfi), emptyList()))
    }

    @Test
    fun translationSelectionsOnlyMeetHighlightsOfTheSameSpaceAndLanguage() {
        // Keys of a translation selection: the target language and start and end paragraph with
        // offset, under chapter index 2.
        fun tr(lang: String, sp: Int, so: Int, ep: Int, eo: Int) = mapOf(
            "chapterIndex" to 2, "charOffsetInChapter" to 0, "translationSelectionTargetLanguage" to lang,
            "translationSelectionStartParagraph" to sp, "translationSelectionStartOffset" to so,
            "translationSelectionEndParagraph" to ep, "translationSelectionEndOffset" to eo,
        )
        val selection = cfi(4, 10, 20)
        // Same CFI as the selection but no translation keys, so it lands in no group.
        val source = highlight("s", HighlightStyle.NOTE, cfi(4, 10, 20))
        // All translated highlights share CFI 0–1, before the selection, yet they are grouped by
        // paragraph positions: FR's 1:0–2:5 holds the selection's 1:3–2:5, and the language
        // matches regardless of case.
        val french = highlight("fr", HighlightStyle.NOTE, cfi(4, 0, 1), extra = tr("FR", 1, 0, 2, 5))
        val german = highlight("de", HighlightStyle.NOTE, cfi(4, 0, 1), extra = tr("de", 1, 0, 2, 5))
        // Starts at 2:5, where the selection ends, which counts as before rather than overlap.
        val touching = highlight("t", HighlightStyle.UNDERLINE, cfi(4, 0, 1), extra = tr("fr", 2, 5, 3, 0))
        val groups = CfiRelationAnalyzer.groupRelations(selection, listOf(touching), listOf(source, french, german), locator(tr("fr", 1, 3, 2, 5)))
        assertEquals(listOf("fr"), groups[CfiCompareResult.B_CONTAINS_A]!!.map { it.target.id })
        assertEquals(listOf("t"), groups[CfiCompareResult.A_BEFORE_B]!!.map { it.target.id })
        assertEquals(2, groups.values.sumOf { it.size })
    }

    @Test
    fun noteListGroupsByChapterInReadingOrderAndDropsUnknownStyles() {
        // Given out of order: the list sorts by spine, then by offset, so n at 1–5 comes before u
        // at 30–40.
        val items = listOf(
            highlight("late", HighlightStyle.NOTE, cfi(6, 1, 2), chapter = "Two"),
            highlight("u", HighlightStyle.UNDERLINE, cfi(4, 30, 40), chapter = "One"),
            highlight("n", HighlightStyle.NOTE, cfi(4, 1, 5), chapter = "One"),
            highlight("x", HighlightStyle.UNKNOWN, cfi(8, 1, 2), chapter = "Three"),
            highlight("blank", HighlightStyle.UNDERLINE, cfi(10, 1, 2), chapter = " "),
        ).buildNoteItems("Book", {}, {})
        // x, of UNKNOWN style, is dropped and takes Three's header with it; the blank-titled
        // chapter gets no header, so its underline follows Two's note.
        assertEquals(
            listOf("chapter One", "note text n", "underline text u", "chapter Two", "note text late", "underline text blank"),
            items.map {
                when (it) {
                    is NoteChapterUiState -> "chapter ${it.chapter}"
                    is NoteUiState -> "note ${it.quote}"
                    is UnderlineUiState -> "underline ${it.quote}"
                    else -> "?"
                }
            }
        )
        assertTrue(items.filterIsInstance<NoteUiState>().all { it.bookTitle == "Book" })
    }
}
