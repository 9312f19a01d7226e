/*
 * Each test parses a small stylesheet and asks the resulting resolver for one element's style
 * through the style helper, then checks single properties. One test also runs the computed style
 * through the reader's override pipeline. Another hands a jsoup-parsed table element to
 * TableExtractor. Each test builds its own stylesheet or pipeline, so the tests share no state.
 */
package com.solviria.reader.nativ.css

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssOverridePipeline
import com.solviria.reader.nativ.css.override.NativeCssMode
import com.solviria.reader.nativ.css.table.TableExtractor
import org.jsoup.Jsoup
import org.junit.runner.RunWith
import reader.style.CssAuditLogger
import reader.style.DefaultCssOverrideProvider
import reader.style.ElementContext
import org.robolectric.RobolectricTestRunner

/** Chapter CSS of the native engine: what the parser keeps, and the cascade the resolver applies. */
@RunWith(RobolectricTestRunner::class)
class CssParserTest {

    /**
     * Wraps computeStyle so tests give only tag, classes, id and inline style; the fourth and
     * sixth arguments are always an empty list and an empty map.
     */
    private fun CssRuleResolver.style(tag: String, classes: List<String> = emptyList(), id: String? = null, inline: ParagraphStyle? = null) =
        computeStyle(tag, classes, id, emptyList(), inline, emptyMap())

    @Test
    fun idBeatsClassBeatsTagWhateverTheOrderAndLaterRulesWinTies() {
        val css = CssParser.parseStylesheet("#x { text-align: right } .a { text-align: center } p { text-align: left } p { text-align: justify }")
        // With id x and class a, all four rules match p, and the id rule's right wins even though
        // it comes first in the sheet.
        assertEquals(TextAlign.RIGHT, css.style("p", listOf("a"), "x").textAlign)
        // Without the id, the class rule beats both later tag rules, so precedence goes by
        // selector kind, not by order.
        assertEquals(TextAlign.CENTER, css.style("p", listOf("a")).textAlign)
        // The two tag rules tie, so the later one, justify, wins over left.
        assertEquals(TextAlign.JUSTIFY, css.style("p").textAlign)
        // An inline style beats every sheet rule: it sets left, which the sheet's last tag rule
        // would otherwise replace with justify.
        assertEquals(TextAlign.LEFT, css.style("p", inline = ParagraphStyle(textAlign = TextAlign.LEFT)).textAlign)
    }

    @Test
    fun commentsAndAtRulesAreDroppedAndCommaListsShareTheirBlock() {
        val css = CssParser.parseStylesheet("/* p { text-align: center } */ @media print { p { text-align: right } } h1, p { font-weight: 600 }")
        // Neither the commented-out rule nor the rule inside the @media block reaches p, so no
        // alignment is set.
        assertNull(css.style("p").textAlign)
        // A weight of 600 is reported as bold, and the comma list h1, p gives both selectors the
        // same declarations.
        assertEquals(true, css.style("p").fontWeightBold)
        assertEquals(true, css.style("h1").fontWeightBold)
        assertNull(css.style("div").fontWeightBold)
    }

    @Test
    fun anAtStatementOnItsOwnLineIsSkippedAndRemSizesAreKept() {
        // The @charset and @import statements end at their semicolons, and parsing resumes at the
        // p rule on the next line.
        val css = CssParser.parseStylesheet("@charset \"utf-8\";\n@import url(base.css);\np { text-align: center; font-size: 1.5rem; line-height: 2rem }")
        assertEquals(TextAlign.CENTER, css.style("p").textAlign)
        // A rem size is kept as a plain ratio: 1.5rem gives 1.5, and a 2rem line height gives 2.
        assertEquals(1.5f, css.style("p").fontSizeRatio)
        assertEquals(2f, css.style("p").lineHeightRatio)
    }

    /** The reader's override pipeline (as the engine installs it) gives an hr its 2px default border only where the book sets none. */
    @Test
    fun aBooksLeftBorderWidthOnAnHrOutlivesTheReadersDefault() {
        val pipeline = CssOverridePipeline(DefaultCssOverrideProvider(), NativeCssMode.READER, BatchId.DEFAULT_FLAGS, CssAuditLogger())
        // The parser computes the style first, and then every pass of the pipeline runs over it,
        // with the context of a bare hr that has no classes or id.
        val hr = pipeline.runPasses(CssParser.parseStylesheet("hr { border-left-width: 4px }").style("hr"), ElementContext("hr", emptyList(), null, emptyList()))
        // Only the left side carries the book's 4px; the other three sides come back unset.
        assertEquals(listOf(null, null, null, 4), listOf(hr.borderTopWidthPx, hr.borderRightWidthPx, hr.borderBottomWidthPx, hr.borderLeftWidthPx))
    }

    @Test
    fun aTablesRowsHeaderCellsListsAndWidthsAreRead() {
        val table = TableExtractor.parseTable(Jsoup.parse(
            "<table><colgroup><col style=\"width: 40%\"></colgroup><tr><th width=\"120px\">Name</th><td><ol><li>a</li><li>b</li></ol></td></tr></table>"
        ).selectFirst("table")!!)!!
        val cells = table.rows.single().cells
        assertEquals(listOf(true, false), cells.map { it.isHeader })
        // The header cell's text is read as it stands, while the list cell becomes lines with its
        // items numbered from 1.
        assertEquals(listOf("Name", "1. a", "2. b"), listOf(cells[0].text) + cells[1].lines)
        // The width attribute 120px on the th becomes 120 in thWidths.
        assertEquals(listOf(120f), table.thWidths)
        // The col element's inline width of 40% becomes the fraction 0.4.
        assertEquals(listOf(0.4f), table.columnWidthFractions)
    }
}
