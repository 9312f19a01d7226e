/*
 * Builds one fixed, ordered list of CSS rules for reader text elements when the object is first
 * used, and getRules returns that same list each time. Two private factories stamp each rule with
 * BATCH_2 and either READER_OVERRIDE or READER_DEFAULT priority. createTagRules makes the three
 * rules for each heading. The RULES initializer adds the rest in sections grouped by property
 * (size, line height, indent, transform, white space, wrapping, spacing), so the rules for one tag
 * are spread across several sections. Rule ids follow "reader.batch2.<subject>.<property or
 * variant>", and selectorName supplies the subject for the footnote selectors.
 */
package reader.style

import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.RulePriority

/**
 * Batch 2 default and override rules for reader text elements.
 *
 * This object contains only static rule data (no runtime state).
 */
object ReaderDefaultRules {

    /**
     * Every call in this object passes four arguments, so condition stays null and each override
     * rule built here applies without a condition.
     */
    private fun createOverrideRule(
        id: String,
        sel: Selector,
        prop: CssProperty,
        v: CssValue,
        condition: RuleCondition? = null
    ): CssDefaultRule {
        return CssDefaultRule(
            priority = RulePriority.READER_OVERRIDE,
            batchId = BatchId.BATCH_2,
            selector = sel,
            property = prop,
            value = v,
            id = id,
            condition = condition
        )
    }

    /**
     * This factory has no condition parameter, so the language-conditional indent rule below calls
     * the CssDefaultRule constructor directly.
     */
    private fun createDefaultRule(
        id: String,
        sel: Selector,
        prop: CssProperty,
        v: CssValue
    ): CssDefaultRule {
        return CssDefaultRule(
            priority = RulePriority.READER_DEFAULT,
            batchId = BatchId.BATCH_2,
            selector = sel,
            property = prop,
            value = v,
            id = id
        )
    }

    /**
     * Builds three rules for one heading tag: font-size in rem and a unitless line-height at
     * override priority, and font-weight 700 at default priority only. For example, "h2" gives
     * "reader.batch2.h2.font-size" = 1.50rem, "reader.batch2.h2.line-height" = 1.30 and
     * "reader.batch2.h2.font-weight" = 700.
     */
    private fun createTagRules(tag: String, fontRem: Float, lineHeight: Float): List<CssDefaultRule> {
        return listOf(
            createOverrideRule("reader.batch2.$tag.font-size", Selector.TagSelector(tag), CssProperty.FONT_SIZE, CssValue.RemValue(fontRem)),
            createOverrideRule("reader.batch2.$tag.line-height", Selector.TagSelector(tag), CssProperty.LINE_HEIGHT, CssValue.NumberValue(lineHeight)),
            createDefaultRule("reader.batch2.$tag.font-weight", Selector.TagSelector(tag), CssProperty.FONT_WEIGHT, CssValue.NumberValue(700f))
        )
    }

    /**
     * The list order is the order of the add calls below, with each section appending after the
     * one before it.
     */
    private val RULES: List<CssDefaultRule> = buildList {
        // Headings
        addAll(createTagRules("h1", 1.75f, 1.30f))
        addAll(createTagRules("h2", 1.50f, 1.30f))
        addAll(createTagRules("h3", 1.25f, 1.35f))
        addAll(createTagRules("h4", 1.10f, 1.40f))
        // h5 and h6 are set smaller than body text, which is pinned at 1.0rem below, and their
        // line-height is 1.40 while h1 and h2 use 1.30.
        addAll(createTagRules("h5", 0.92f, 1.40f))
        addAll(createTagRules("h6", 0.85f, 1.40f))

        // Body text blocks
        for (tag in listOf("p", "li", "dd", "dt", "blockquote", "div", "span", "a", "strong", "em", "b", "i", "u", "label", "summary", "details", "td", "th")) {
            // Block body text is pinned to 1.0rem; inline tags like span or em take 1.0em, so they
            // follow their parent's size (headings, footnotes) without compounding through nesting.
            val inline = tag in listOf("span", "a", "strong", "em", "b", "i", "u", "label")
            // For example, "em" gets "reader.batch2.em.font-size" = 1.0em, while "div" and "td"
            // get 1.0rem, so a div inside an h1 is sized at 1.0rem rather than at the heading's
            // 1.75rem.
            add(createOverrideRule("reader.batch2.$tag.font-size", Selector.TagSelector(tag), CssProperty.FONT_SIZE, if (inline) CssValue.EmValue(1.0f) else CssValue.RemValue(1.0f)))
        }

        // Code / preformatted
        for (tag in listOf("code", "pre", "kbd", "samp", "tt")) {
            // Code-like text is fixed at 0.9rem of the root, whatever the size of the element
            // around it, so inline code inside an h1 is still 0.9rem.
            add(createOverrideRule("reader.batch2.$tag.font-size", Selector.TagSelector(tag), CssProperty.FONT_SIZE, CssValue.RemValue(0.9f)))
            add(createOverrideRule("reader.batch2.$tag.line-height", Selector.TagSelector(tag), CssProperty.LINE_HEIGHT, CssValue.NumberValue(1.45f)))
            // text-align and word-break are set here at default priority only. Later sections add
            // override rules with the same values under other ids ("...text-align-left",
            // "...word-break-normal"), and the word-break override covers only pre and code.
            add(createDefaultRule("reader.batch2.$tag.text-align", Selector.TagSelector(tag), CssProperty.TEXT_ALIGN, CssValue.KeywordValue("left")))
            add(createDefaultRule("reader.batch2.$tag.white-space", Selector.TagSelector(tag), CssProperty.WHITE_SPACE, CssValue.KeywordValue("pre-wrap")))
            add(createDefaultRule("reader.batch2.$tag.word-break", Selector.TagSelector(tag), CssProperty.WORD_BREAK, CssValue.KeywordValue("normal")))
        }

        // Footnote-like elements
        for (sel in listOf(
            Selector.ClassSelector("footnote"),
            Selector.AttributeEpubType("footnote"),
            Selector.AttributeEpubType("endnote")
        )) {
            // The id includes the Selector subtype's runtime simple class name plus selectorName,
            // so the class and epub:type selectors for "footnote" get different ids, e.g.
            // "reader.batch2.footnote.font-size.ClassSelector.footnote" and
            // "...AttributeEpubType.footnote". Renaming a Selector subtype changes these ids.
            add(createOverrideRule("reader.batch2.footnote.font-size.${sel.javaClass.simpleName}.${selectorName(sel)}", sel, CssProperty.FONT_SIZE, CssValue.RemValue(0.85f)))
            add(createOverrideRule("reader.batch2.footnote.line-height.${sel.javaClass.simpleName}.${selectorName(sel)}", sel, CssProperty.LINE_HEIGHT, CssValue.NumberValue(1.45f)))
        }

        // Figure captions
        for (tag in listOf("figcaption", "caption")) {
            // Both caption tags use 0.875rem. They also get a zero indent and a token line-height
            // in later sections.
            add(createOverrideRule("reader.batch2.$tag.font-size", Selector.TagSelector(tag), CssProperty.FONT_SIZE, CssValue.RemValue(0.875f)))
        }

        // blockquote footer
        add(createOverrideRule("reader.batch2.blockquote-footer.font-size",
            Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("footer"))),
            CssProperty.FONT_SIZE, CssValue.RemValue(0.875f)))

        // blockquote footer: small gap above
        add(createOverrideRule("reader.batch2.blockquote-footer.margin-top",
            Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("footer"))),
            CssProperty.MARGIN_TOP, CssValue.EmValue(0.4f)))

        // small: readable size
        add(createOverrideRule("reader.batch2.small.font-size", Selector.TagSelector("small"), CssProperty.FONT_SIZE, CssValue.EmValue(0.875f)))

        // sub / sup
        for (tag in listOf("sub", "sup")) {
            // sub and sup scale to 0.75 of their parent's size. Their line-height is the keyword
            // "normal", and they are not in the list that gets the reader-line-height token.
            add(createOverrideRule("reader.batch2.$tag.font-size", Selector.TagSelector(tag), CssProperty.FONT_SIZE, CssValue.EmValue(0.75f)))
            add(createOverrideRule("reader.batch2.$tag.line-height-normal", Selector.TagSelector(tag), CssProperty.LINE_HEIGHT, CssValue.KeywordValue("normal")))
        }

        // ruby / rt
        add(createOverrideRule("reader.batch2.rt.font-size", Selector.TagSelector("rt"), CssProperty.FONT_SIZE, CssValue.EmValue(0.5f)))
        // rt is half the size of its ruby parent and has a fixed line-height of 1.0. Only ruby
        // itself takes the named reader-line-height token, whose value is resolved outside this
        // object.
        add(createOverrideRule("reader.batch2.rt.line-height", Selector.TagSelector("rt"), CssProperty.LINE_HEIGHT, CssValue.NumberValue(1.0f)))
        add(createOverrideRule("reader.batch2.ruby.line-height", Selector.TagSelector("ruby"), CssProperty.LINE_HEIGHT, CssValue.TokenValue("reader-line-height")))

        // Line-height overrides for body elements
        for (tag in listOf("p", "li", "dd", "dt", "blockquote", "td", "th", "div", "span", "a", "strong", "em", "b", "i", "figcaption", "caption")) {
            // These tags get the line-height token at override priority. "u" and "label" are in
            // the font-size list above but are not in this list, so they get no line-height rule
            // here.
            add(createOverrideRule("reader.batch2.$tag.line-height", Selector.TagSelector(tag), CssProperty.LINE_HEIGHT, CssValue.TokenValue("reader-line-height")))
        }
        for (tag in listOf("figcaption", "caption")) {
            // Figcaption and caption already got a token line-height in the loop above; this
            // second rule with its own id sets a fixed 1.45 on them only at default priority, so
            // the token override wins.
            add(createDefaultRule("reader.batch2.$tag.line-height-aux", Selector.TagSelector(tag), CssProperty.LINE_HEIGHT, CssValue.NumberValue(1.45f)))
        }

        // Text-indent: CJK language conditional first-line indent for P
        add(CssDefaultRule(
            priority = RulePriority.READER_DEFAULT,
            batchId = BatchId.BATCH_2,
            selector = Selector.TagSelector("p"),
            property = CssProperty.TEXT_INDENT,
            value = CssValue.EmValue(2.0f),
            id = "reader.batch2.cjk.p.text-indent",
            condition = RuleCondition.LangPrefix(listOf("zh", "ja", "ko"))
        ))

        // Text-indent: zero overrides (remove CSS indentation)
        for (tag in listOf("pre", "code", "h1", "h2", "h3", "h4", "h5", "h6")) {
            // These zero indents are override-priority rules, while the CJK 2em first-line indent
            // on p is only a default-priority rule conditioned on the zh, ja or ko language
            // prefix.
            add(createOverrideRule("reader.batch2.$tag.text-indent-zero", Selector.TagSelector(tag), CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        }
        // This matches only p elements inside a blockquote. The blockquote's own indent is not set
        // here.
        add(createOverrideRule("reader.batch2.blockquote-p.text-indent-zero",
            Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("p"))),
            CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        add(createOverrideRule("reader.batch2.li.text-indent-zero", Selector.TagSelector("li"), CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        add(createOverrideRule("reader.batch2.figcaption.text-indent-zero", Selector.TagSelector("figcaption"), CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        add(createOverrideRule("reader.batch2.caption.text-indent-zero", Selector.TagSelector("caption"), CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))

        // Builds ids "reader.batch2.td-p.text-indent-zero" and
        // "reader.batch2.th-p.text-indent-zero".
        for (tag in listOf("td", "th")) {
            add(createOverrideRule("reader.batch2.$tag-p.text-indent-zero",
                Selector.Descendant(listOf(Selector.TagSelector(tag), Selector.TagSelector("p"))),
                CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        }

        // Text-indent: zero for footnote/endnote/note
        for (cls in listOf("footnote", "endnote")) {
            // The class form covers footnote and endnote, and the epub:type loop below also covers
            // "note". The "epub-" id prefix keeps "reader.batch2.footnote.text-indent-zero" apart
            // from "reader.batch2.epub-footnote.text-indent-zero".
            add(createOverrideRule("reader.batch2.$cls.text-indent-zero", Selector.ClassSelector(cls), CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        }
        for (epubType in listOf("footnote", "endnote", "note")) {
            add(createOverrideRule("reader.batch2.epub-$epubType.text-indent-zero", Selector.AttributeEpubType(epubType), CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        }

        // Text-indent: zero for poetry / verse / lyrics / screenplay
        for (cls in listOf("poem", "verse", "lyrics", "screenplay")) {
            // Only p elements inside these containers lose their indent. The containers themselves
            // get white-space pre-line further down.
            add(createOverrideRule("reader.batch2.$cls-p.text-indent-zero",
                Selector.Descendant(listOf(Selector.ClassSelector(cls), Selector.TagSelector("p"))),
                CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        }
        // This id is written by hand as "epub-poem-p", while the white-space loop below derives
        // "epub-z3998-poem" from the same epub:type word.
        add(createOverrideRule("reader.batch2.epub-poem-p.text-indent-zero",
            Selector.Descendant(listOf(Selector.AttributeEpubType("z3998:poem"), Selector.TagSelector("p"))),
            CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        add(createOverrideRule("reader.batch2.epub-poetry-p.text-indent-zero",
            Selector.Descendant(listOf(Selector.AttributeEpubType("poetry"), Selector.TagSelector("p"))),
            CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))

        // Text-indent: zero for title page / dedication / signature
        for (cls in listOf("titlepage", "dedication", "signature")) {
            add(createOverrideRule("reader.batch2.$cls-p.text-indent-zero",
                Selector.Descendant(listOf(Selector.ClassSelector(cls), Selector.TagSelector("p"))),
                CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        }
        // signature has only a class form and no epub:type form.
        for (epubType in listOf("titlepage", "dedication")) {
            add(createOverrideRule("reader.batch2.epub-$epubType-p.text-indent-zero",
                Selector.Descendant(listOf(Selector.AttributeEpubType(epubType), Selector.TagSelector("p"))),
                CssProperty.TEXT_INDENT, CssValue.PixelValue(0f)))
        }

        // Text-transform: none for P/LI/code etc
        for (tag in listOf("p", "li", "dd", "dt", "blockquote", "code", "pre", "kbd", "samp", "tt")) {
            // Cancels any text-transform from the book's CSS on body and code blocks. Headings are
            // not in this list.
            add(createOverrideRule("reader.batch2.$tag.text-transform-none", Selector.TagSelector(tag), CssProperty.TEXT_TRANSFORM, CssValue.KeywordValue("none")))
        }

        // Text-align: left for code/pre
        for (tag in listOf("code", "pre", "kbd", "samp", "tt")) {
            add(createOverrideRule("reader.batch2.$tag.text-align-left", Selector.TagSelector(tag), CssProperty.TEXT_ALIGN, CssValue.KeywordValue("left")))
        }

        // White-space: normal for body blocks
        for (tag in listOf("p", "li", "dd", "dt", "blockquote", "div", "span", "a", "strong", "em", "b", "i", "u", "td", "th")) {
            // "normal" collapses spaces and line breaks in these tags at override priority. Code
            // tags keep pre-wrap from the code section.
            add(createOverrideRule("reader.batch2.$tag.white-space-normal", Selector.TagSelector(tag), CssProperty.WHITE_SPACE, CssValue.KeywordValue("normal")))
        }

        // White-space: pre-line for verse/poetry/lyrics/screenplay
        for (cls in listOf("poem", "verse", "lyrics", "screenplay")) {
            // pre-line keeps the author's line breaks but collapses runs of spaces, and it is set
            // on the container element matching the class.
            add(createOverrideRule("reader.batch2.$cls.white-space-pre-line", Selector.ClassSelector(cls), CssProperty.WHITE_SPACE, CssValue.KeywordValue("pre-line")))
        }
        for (epubType in listOf("z3998:poem", "poetry")) {
            // The colon is replaced only in the id: "z3998:poem" gives
            // "reader.batch2.epub-z3998-poem.white-space-pre-line", while the selector keeps
            // "z3998:poem".
            add(createOverrideRule("reader.batch2.epub-${epubType.replace(':', '-')}.white-space-pre-line", Selector.AttributeEpubType(epubType), CssProperty.WHITE_SPACE, CssValue.KeywordValue("pre-line")))
        }

        // Overflow-wrap: break-word on body
        add(createDefaultRule("reader.batch2.body.overflow-wrap-break-word", Selector.TagSelector("body"), CssProperty.OVERFLOW_WRAP, CssValue.KeywordValue("break-word")))
        // These are default-priority rules on body only. The text tags in the next loop get
        // override-priority copies of both values.
        add(createDefaultRule("reader.batch2.body.word-break-normal", Selector.TagSelector("body"), CssProperty.WORD_BREAK, CssValue.KeywordValue("normal")))

        // Overrides for text content elements
        for (tag in listOf("p", "li", "dd", "dt", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6")) {
            add(createOverrideRule("reader.batch2.$tag.overflow-wrap-break-word", Selector.TagSelector(tag), CssProperty.OVERFLOW_WRAP, CssValue.KeywordValue("break-word")))
            add(createOverrideRule("reader.batch2.$tag.word-break-normal", Selector.TagSelector(tag), CssProperty.WORD_BREAK, CssValue.KeywordValue("normal")))
        }

        // "anywhere" lets long link text and url/uri spans break at any character. No other
        // overflow-wrap rule in this list targets "a".
        add(createOverrideRule("reader.batch2.a.overflow-wrap-anywhere", Selector.TagSelector("a"), CssProperty.OVERFLOW_WRAP, CssValue.KeywordValue("anywhere")))
        for (cls in listOf("url", "uri")) {
            add(createOverrideRule("reader.batch2.$cls.overflow-wrap-anywhere", Selector.ClassSelector(cls), CssProperty.OVERFLOW_WRAP, CssValue.KeywordValue("anywhere")))
        }

        // Word-break: normal on pre/code/table
        for (tag in listOf("pre", "code", "table")) {
            // kbd, samp and tt get no override here. They have only the default-priority
            // word-break from the code section.
            add(createOverrideRule("reader.batch2.$tag.word-break-normal", Selector.TagSelector(tag), CssProperty.WORD_BREAK, CssValue.KeywordValue("normal")))
        }

        // Word-spacing: normal
        for (tag in listOf("pre", "code", "ruby", "rt", "math")) {
            // Word spacing is set as 0px, not the keyword "normal", even though the id says
            // "normal". In CSS a zero word-spacing adds no extra space.
            add(createOverrideRule("reader.batch2.$tag.word-spacing-normal", Selector.TagSelector(tag), CssProperty.WORD_SPACING, CssValue.PixelValue(0f)))
        }

        // Letter-spacing: normal in monospace/math/math-related
        for (tag in listOf("code", "pre", "kbd", "samp", "tt", "ruby", "rt", "math", "mrow", "mi", "mo", "mn", "sub", "sup")) {
            // The same 0px form resets letter spacing for code tags, ruby text, sub and sup, and
            // the MathML tags math, mrow, mi, mo and mn.
            add(createOverrideRule("reader.batch2.$tag.letter-spacing-normal", Selector.TagSelector(tag), CssProperty.LETTER_SPACING, CssValue.PixelValue(0f)))
        }
    }

    /**
     * Returns the class name or epub:type word. Other Selector kinds fall back to toString, but
     * only ClassSelector and AttributeEpubType reach this function from the footnote loop.
     */
    private fun selectorName(sel: Selector): String = when (sel) {
        is Selector.ClassSelector -> sel.className
        is Selector.AttributeEpubType -> sel.word
        else -> sel.toString()
    }

    /**
     * Get all built-in Batch 2 default rules.
     */
    fun getRules(): List<CssDefaultRule> = RULES
}
