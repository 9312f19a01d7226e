/*
 * Builds a fixed list of 59 reader-default CSS rules that set margins, paddings and one border
 * width for text, heading, quote, code, table and caption elements. Each entry goes through
 * rule(), which stamps every rule with READER_DEFAULT priority and BATCH_1. Headings go through
 * marginRules, which derives the bottom margin from the top margin. Every id follows the pattern
 * "reader.batch1.<tag>.<property>", and no id appears twice in the list. A tag can collect several
 * rules, such as li, which gets margins and paddings.
 */
package reader.style

import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.RulePriority

/**
 * The list is built once, when the object is first accessed. buildList returns a read-only List in
 * insertion order, so every caller sees the same rules in the same sequence.
 */
object DefaultReaderRules {
    /**
     * Consumers receive the rules in the order the blocks below add them, grouped by element kind
     * rather than sorted by tag or property.
     */
    val rules: List<CssDefaultRule> = buildList {
        // paragraph, list, and definition-list block spacing
        for (tag in listOf("p", "li", "dd", "dt")) {
            // Top and bottom margins are both 0.8em for these four tags.
            add(rule("reader.batch1.$tag.margin-top", Selector.TagSelector(tag), CssProperty.MARGIN_TOP, CssValue.EmValue(0.8f)))
            add(rule("reader.batch1.$tag.margin-bottom", Selector.TagSelector(tag), CssProperty.MARGIN_BOTTOM, CssValue.EmValue(0.8f)))
        }

        // heading margins
        addAll(marginRules("h1", 1.2f))
        // The bottom margin is 60% of the top margin. For h2 that is 1.1em on top and about 0.66em
        // on the bottom, after float rounding.
        addAll(marginRules("h2", 1.1f))
        addAll(marginRules("h3", 1.0f))
        addAll(marginRules("h4", 0.9f))
        // h5 and h6 share the same 0.85em top margin, so their margins are identical.
        addAll(marginRules("h5", 0.85f))
        addAll(marginRules("h6", 0.85f))

        // blockquote
        add(rule("reader.batch1.blockquote.margin-top", Selector.TagSelector("blockquote"), CssProperty.MARGIN_TOP, CssValue.EmValue(1.2f)))
        add(rule("reader.batch1.blockquote.margin-bottom", Selector.TagSelector("blockquote"), CssProperty.MARGIN_BOTTOM, CssValue.EmValue(1.2f)))
        add(rule("reader.batch1.blockquote.padding-top", Selector.TagSelector("blockquote"), CssProperty.PADDING_TOP, CssValue.EmValue(0.8f)))
        add(rule("reader.batch1.blockquote.padding-bottom", Selector.TagSelector("blockquote"), CssProperty.PADDING_BOTTOM, CssValue.EmValue(0.8f)))
        // The side padding of 1.2em is wider than the 0.8em vertical padding. This indents quoted
        // text more than it pads it above and below.
        add(rule("reader.batch1.blockquote.padding-left", Selector.TagSelector("blockquote"), CssProperty.PADDING_LEFT, CssValue.EmValue(1.2f)))
        add(rule("reader.batch1.blockquote.padding-right", Selector.TagSelector("blockquote"), CssProperty.PADDING_RIGHT, CssValue.EmValue(1.2f)))

        // preformatted and code spacing
        for (tag in listOf("pre", "code")) {
            // pre and code get the same 0.8em vertical margins as paragraphs. Their padding is
            // added separately further down.
            add(rule("reader.batch1.$tag.margin-top", Selector.TagSelector(tag), CssProperty.MARGIN_TOP, CssValue.EmValue(0.8f)))
            add(rule("reader.batch1.$tag.margin-bottom", Selector.TagSelector(tag), CssProperty.MARGIN_BOTTOM, CssValue.EmValue(0.8f)))
        }

        // horizontal rule
        add(rule("reader.batch1.hr.margin-top", Selector.TagSelector("hr"), CssProperty.MARGIN_TOP, CssValue.EmValue(1.5f)))
        add(rule("reader.batch1.hr.margin-bottom", Selector.TagSelector("hr"), CssProperty.MARGIN_BOTTOM, CssValue.EmValue(1.5f)))
        // This is the only rule with a pixel value instead of an em value, so it does not scale
        // with font size.
        add(rule("reader.batch1.hr.border-width", Selector.TagSelector("hr"), CssProperty.BORDER_WIDTH, CssValue.PixelValue(2f)))

        // figure and table margins
        for (tag in listOf("figure", "table")) {
            // Figures and tables get 1.0em above and below.
            add(rule("reader.batch1.$tag.margin-top", Selector.TagSelector(tag), CssProperty.MARGIN_TOP, CssValue.EmValue(1.0f)))
            add(rule("reader.batch1.$tag.margin-bottom", Selector.TagSelector(tag), CssProperty.MARGIN_BOTTOM, CssValue.EmValue(1.0f)))
        }

        // pre and code padding
        add(rule("reader.batch1.pre.padding-top", Selector.TagSelector("pre"), CssProperty.PADDING_TOP, CssValue.EmValue(1.0f)))
        add(rule("reader.batch1.pre.padding-bottom", Selector.TagSelector("pre"), CssProperty.PADDING_BOTTOM, CssValue.EmValue(1.0f)))
        add(rule("reader.batch1.pre.padding-left", Selector.TagSelector("pre"), CssProperty.PADDING_LEFT, CssValue.EmValue(1.25f)))
        add(rule("reader.batch1.pre.padding-right", Selector.TagSelector("pre"), CssProperty.PADDING_RIGHT, CssValue.EmValue(1.25f)))
        add(rule("reader.batch1.code.padding-top", Selector.TagSelector("code"), CssProperty.PADDING_TOP, CssValue.EmValue(0.15f)))
        add(rule("reader.batch1.code.padding-bottom", Selector.TagSelector("code"), CssProperty.PADDING_BOTTOM, CssValue.EmValue(0.15f)))
        add(rule("reader.batch1.code.padding-left", Selector.TagSelector("code"), CssProperty.PADDING_LEFT, CssValue.EmValue(0.35f)))
        add(rule("reader.batch1.code.padding-right", Selector.TagSelector("code"), CssProperty.PADDING_RIGHT, CssValue.EmValue(0.35f)))

        // table cell padding
        for (tag in listOf("td", "th")) {
            // Table header and data cells get identical padding: 0.45em vertical and 0.7em
            // horizontal.
            add(rule("reader.batch1.$tag.padding-top", Selector.TagSelector(tag), CssProperty.PADDING_TOP, CssValue.EmValue(0.45f)))
            add(rule("reader.batch1.$tag.padding-bottom", Selector.TagSelector(tag), CssProperty.PADDING_BOTTOM, CssValue.EmValue(0.45f)))
            add(rule("reader.batch1.$tag.padding-left", Selector.TagSelector(tag), CssProperty.PADDING_LEFT, CssValue.EmValue(0.7f)))
            add(rule("reader.batch1.$tag.padding-right", Selector.TagSelector(tag), CssProperty.PADDING_RIGHT, CssValue.EmValue(0.7f)))
        }

        // list item padding
        add(rule("reader.batch1.li.padding-top", Selector.TagSelector("li"), CssProperty.PADDING_TOP, CssValue.EmValue(0.1f)))
        add(rule("reader.batch1.li.padding-bottom", Selector.TagSelector("li"), CssProperty.PADDING_BOTTOM, CssValue.EmValue(0.1f)))

        // figure and table caption padding
        for (tag in listOf("figcaption", "caption")) {
            // Both caption tags get 0.25em vertical padding and no horizontal padding.
            add(rule("reader.batch1.$tag.padding-top", Selector.TagSelector(tag), CssProperty.PADDING_TOP, CssValue.EmValue(0.25f)))
            add(rule("reader.batch1.$tag.padding-bottom", Selector.TagSelector(tag), CssProperty.PADDING_BOTTOM, CssValue.EmValue(0.25f)))
        }
    }

    /**
     * Returns exactly two rules: top = marginEm and bottom = marginEm × 0.6. For example, h1 with
     * 1.2 gives 1.2em on top and about 0.72em on the bottom.
     */
    private fun marginRules(tag: String, marginEm: Float): List<CssDefaultRule> {
        return listOf(
            rule("reader.batch1.$tag.margin-top", Selector.TagSelector(tag), CssProperty.MARGIN_TOP, CssValue.EmValue(marginEm)),
            rule("reader.batch1.$tag.margin-bottom", Selector.TagSelector(tag), CssProperty.MARGIN_BOTTOM, CssValue.EmValue(marginEm * 0.6f))
        )
    }

    /**
     * Callers supply only the id, selector, property and value. Priority and batch are fixed here
     * for every rule. Nothing checks that the id text matches the selector or property passed in.
     */
    private fun rule(id: String, selector: Selector, property: CssProperty, value: CssValue): CssDefaultRule {
        return CssDefaultRule(
            id = id,
            selector = selector,
            property = property,
            value = value,
            priority = RulePriority.READER_DEFAULT,
            batchId = BatchId.BATCH_1
        )
    }
}
