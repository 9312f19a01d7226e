/*
 * Builds the fixed list of color, background, border and font-style rules, all tagged
 * BatchId.BATCH_4. getRules gathers the output of six private builders plus one inline body rule.
 * Most rules come from two helpers that differ only in priority, READER_OVERRIDE or
 * READER_DEFAULT. Rules that need a condition, either a theme check or a class exclusion, call the
 * CssRule constructor directly because neither helper takes one. Most values are named tokens such
 * as "text" or "code-bg"; the font-style rules use keywords, and two background rules use
 * ColorValue(0). No state is mutable.
 */
package reader.style

import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.RulePriority
import com.solviria.reader.nativ.css.override.Theme

/**
 * Batch 4 color rules: text colors, background colors, and structural border colors.
 *
 * These rules define the color-related overrides for the CSS color override engine:
 * - Link color for anchors
 * - Theme color tokens for element typography
 * - Background colors for structural elements
 * - Border colors for structural elements
 * - Blockquote font-style and background overrides
 */
object Batch4ColorRules {

    /**
     * Returns a new list of 51 rules on each call, in this order: 1 anchor, 17 text color, 10
     * background, 5 border, 4 style, the inline body color rule, and 13 fallback rules. Some
     * elements get several rules for one property. For example, pre background gets code-bg at
     * DEFAULT for every theme and code-bg again at OVERRIDE under ThemeIs(DARK), so under DARK
     * only the priority rises, not the value. Every id is distinct and is built from the element
     * plus the property; the dark-theme rules use a dark- prefix to stay apart from their
     * all-theme twins.
     */
    fun getRules(): List<CssRule> = buildList {
        // 1. Anchor color rule
        add(anchorColorRule())

        // 2. Text color rules
        addAll(textColorRules())

        // 3. Background color rules
        addAll(backgroundColorRules())

        // 4. Border color rules
        addAll(borderColorRules())

        // 5. Style-related rules
        addAll(styleColorRules())

        // 6. Body text color
        add(createDefaultRule("reader.batch4.body.color", Selector.TagSelector("body"), CssProperty.COLOR, CssValue.TokenValue("text")))

        // 7. Text color fallback rules (with condition support)
        addAll(textColorFallbackRules())
    }

    /**
     * Text color rules for element typography.
     * blockquote → secondary, DEFAULT
     * blockquote p/li/dd/dt/div → secondary, OVERRIDE
     * code/pre/kbd/samp/tt → code, DEFAULT
     * .footnote → tertiary, OVERRIDE
     * .small, figcaption, caption, small, epub:type footnote → tertiary, DEFAULT
     */
    private fun textColorRules(): List<CssRule> = listOf(
        createDefaultRule("reader.batch4.blockquote.color", Selector.TagSelector("blockquote"), CssProperty.COLOR, CssValue.TokenValue("secondary")),
        createOverrideRule("reader.batch4.blockquote-p.color", Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("p"))), CssProperty.COLOR, CssValue.TokenValue("secondary")),
        createOverrideRule("reader.batch4.blockquote-li.color", Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("li"))), CssProperty.COLOR, CssValue.TokenValue("secondary")),
        createOverrideRule("reader.batch4.blockquote-dd.color", Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("dd"))), CssProperty.COLOR, CssValue.TokenValue("secondary")),
        createOverrideRule("reader.batch4.blockquote-dt.color", Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("dt"))), CssProperty.COLOR, CssValue.TokenValue("secondary")),
        createOverrideRule("reader.batch4.blockquote-div.color", Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("div"))), CssProperty.COLOR, CssValue.TokenValue("secondary")),

        createDefaultRule("reader.batch4.code.color", Selector.TagSelector("code"), CssProperty.COLOR, CssValue.TokenValue("code")),
        createDefaultRule("reader.batch4.pre.color", Selector.TagSelector("pre"), CssProperty.COLOR, CssValue.TokenValue("code")),
        createDefaultRule("reader.batch4.kbd.color", Selector.TagSelector("kbd"), CssProperty.COLOR, CssValue.TokenValue("code")),
        createDefaultRule("reader.batch4.samp.color", Selector.TagSelector("samp"), CssProperty.COLOR, CssValue.TokenValue("code")),
        createDefaultRule("reader.batch4.tt.color", Selector.TagSelector("tt"), CssProperty.COLOR, CssValue.TokenValue("code")),

        createOverrideRule("reader.batch4.footnote.color", Selector.ClassSelector("footnote"), CssProperty.COLOR, CssValue.TokenValue("tertiary")),
        createDefaultRule("reader.batch4.small.color", Selector.ClassSelector("small"), CssProperty.COLOR, CssValue.TokenValue("tertiary")),
        createDefaultRule("reader.batch4.figcaption.color", Selector.TagSelector("figcaption"), CssProperty.COLOR, CssValue.TokenValue("tertiary")),
        createDefaultRule("reader.batch4.caption.color", Selector.TagSelector("caption"), CssProperty.COLOR, CssValue.TokenValue("tertiary")),
        createDefaultRule("reader.batch4.small-tag.color", Selector.TagSelector("small"), CssProperty.COLOR, CssValue.TokenValue("tertiary")),
        createDefaultRule("reader.batch4.epub-footnote.color", Selector.AttributeEpubType("footnote"), CssProperty.COLOR, CssValue.TokenValue("tertiary"))
    )

    /**
     * Anchor color rule.
     * a → link, OVERRIDE
     */
    private fun anchorColorRule(): CssRule = createOverrideRule(
        id = "reader.batch4.a.color",
        selector = Selector.TagSelector("a"),
        property = CssProperty.COLOR,
        value = CssValue.TokenValue("link")
    )

    /**
     * Background color rules for structural elements.
     * html, body → bg, DEFAULT
     * pre, code (all themes) → code-bg, DEFAULT
     * pre, code (DARK only) → code-bg, OVERRIDE
     * blockquote → quote-bg, DEFAULT
     * th → table-header-bg, DEFAULT
     * mark, .highlight → highlight-bg, DEFAULT
     */
    private fun backgroundColorRules(): List<CssRule> = listOf(
        createDefaultRule("reader.batch4.html.background-color", Selector.TagSelector("html"), CssProperty.BACKGROUND_COLOR, CssValue.TokenValue("bg")),
        createDefaultRule("reader.batch4.body.background-color", Selector.TagSelector("body"), CssProperty.BACKGROUND_COLOR, CssValue.TokenValue("bg")),
        createDefaultRule("reader.batch4.pre.background-color", Selector.TagSelector("pre"), CssProperty.BACKGROUND_COLOR, CssValue.TokenValue("code-bg")),
        CssRule(
            id = "reader.batch4.dark-pre.background-color",
            selector = Selector.TagSelector("pre"),
            property = CssProperty.BACKGROUND_COLOR,
            value = CssValue.TokenValue("code-bg"),
            priority = RulePriority.READER_OVERRIDE,
            batchId = BatchId.BATCH_4,
            condition = RuleCondition.ThemeIs(setOf(Theme.DARK))
        ),
        createDefaultRule("reader.batch4.code.background-color", Selector.TagSelector("code"), CssProperty.BACKGROUND_COLOR, CssValue.TokenValue("code-bg")),
        CssRule(
            id = "reader.batch4.dark-code.background-color",
            selector = Selector.TagSelector("code"),
            property = CssProperty.BACKGROUND_COLOR,
            value = CssValue.TokenValue("code-bg"),
            priority = RulePriority.READER_OVERRIDE,
            batchId = BatchId.BATCH_4,
            condition = RuleCondition.ThemeIs(setOf(Theme.DARK))
        ),
        createDefaultRule("reader.batch4.blockquote.background-color", Selector.TagSelector("blockquote"), CssProperty.BACKGROUND_COLOR, CssValue.TokenValue("quote-bg")),
        createDefaultRule("reader.batch4.th.background-color", Selector.TagSelector("th"), CssProperty.BACKGROUND_COLOR, CssValue.TokenValue("table-header-bg")),
        createDefaultRule("reader.batch4.mark.background-color", Selector.TagSelector("mark"), CssProperty.BACKGROUND_COLOR, CssValue.TokenValue("highlight-bg")),
        createDefaultRule("reader.batch4.highlight.background-color", Selector.ClassSelector("highlight"), CssProperty.BACKGROUND_COLOR, CssValue.TokenValue("highlight-bg"))
    )

    /**
     * Border color rules for structural elements.
     * blockquote → border, DEFAULT
     * hr → secondary, OVERRIDE
     * table, td, th → border, DEFAULT
     */
    private fun borderColorRules(): List<CssRule> = listOf(
        createDefaultRule("reader.batch4.blockquote.border-color", Selector.TagSelector("blockquote"), CssProperty.BORDER_COLOR, CssValue.TokenValue("border")),
        createOverrideRule("reader.batch4.hr.border-color", Selector.TagSelector("hr"), CssProperty.BORDER_COLOR, CssValue.TokenValue("secondary")),
        createDefaultRule("reader.batch4.table.border-color", Selector.TagSelector("table"), CssProperty.BORDER_COLOR, CssValue.TokenValue("border")),
        createDefaultRule("reader.batch4.td.border-color", Selector.TagSelector("td"), CssProperty.BORDER_COLOR, CssValue.TokenValue("border")),
        createDefaultRule("reader.batch4.th.border-color", Selector.TagSelector("th"), CssProperty.BORDER_COLOR, CssValue.TokenValue("border"))
    )

    /**
     * Style-related rules.
     * blockquote p → font-style: italic, OVERRIDE
     * blockquote footer → font-style: normal, OVERRIDE
     * blockquote footer → background-color: color 0, OVERRIDE
     * .pull-quote → background-color: color 0, OVERRIDE
     */
    private fun styleColorRules(): List<CssRule> = listOf(
        createOverrideRule("reader.batch4.blockquote-p.font-style", Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("p"))), CssProperty.FONT_STYLE, CssValue.KeywordValue("italic")),
        createOverrideRule("reader.batch4.blockquote-footer.font-style", Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("footer"))), CssProperty.FONT_STYLE, CssValue.KeywordValue("normal")),
        createOverrideRule("reader.batch4.blockquote-footer.background-color", Selector.Descendant(listOf(Selector.TagSelector("blockquote"), Selector.TagSelector("footer"))), CssProperty.BACKGROUND_COLOR, CssValue.ColorValue(0)),
        createOverrideRule("reader.batch5.pull-quote.background-color", Selector.ClassSelector("pull-quote"), CssProperty.BACKGROUND_COLOR, CssValue.ColorValue(0))
    )

    /**
     * Text color rules with a none-of-classes condition.
     * These apply the text token to common elements that don't have callout classes.
     */
    private fun textColorFallbackRules(): List<CssRule> {
        // Builds the NoneOfClasses condition once from SemanticTags.calloutTypes, and all 13 rules
        // below share that one instance. Changing the callout class set therefore changes every
        // fallback rule together, and a new fallback rule should reuse this value to stay
        // consistent. This is the only class-based condition in the object; the other conditioned
        // rules test the theme.
        val noneOfCallout = RuleCondition.NoneOfClasses(SemanticTags.calloutTypes)
        // Entries differ only in tag, id and, for one entry, priority. li, dd, dt, div, td, th and
        // h1 to h6 use READER_OVERRIDE, while p alone uses READER_DEFAULT. Example: a plain li
        // with no callout class matches the li rule here with the token text. Inside a blockquote,
        // it also matches blockquote-li from textColorRules with the token secondary at the same
        // OVERRIDE priority, so both rules are emitted and the list itself does not choose between
        // them.
        return listOf(
            CssRule(
                id = "reader.batch4.li.color",
                selector = Selector.TagSelector("li"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.dd.color",
                selector = Selector.TagSelector("dd"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.dt.color",
                selector = Selector.TagSelector("dt"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.div.color",
                selector = Selector.TagSelector("div"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.td.color",
                selector = Selector.TagSelector("td"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.th.color",
                selector = Selector.TagSelector("th"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.h1.color",
                selector = Selector.TagSelector("h1"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.h2.color",
                selector = Selector.TagSelector("h2"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.h3.color",
                selector = Selector.TagSelector("h3"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.h4.color",
                selector = Selector.TagSelector("h4"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.h5.color",
                selector = Selector.TagSelector("h5"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.h6.color",
                selector = Selector.TagSelector("h6"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            ),
            CssRule(
                id = "reader.batch4.p.color",
                selector = Selector.TagSelector("p"),
                property = CssProperty.COLOR,
                value = CssValue.TokenValue("text"),
                priority = RulePriority.READER_DEFAULT,
                batchId = BatchId.BATCH_4,
                condition = noneOfCallout
            )
        )
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun createOverrideRule(
        id: String,
        selector: Selector,
        property: CssProperty,
        value: CssValue
    ): CssRule = CssRule(
        id = id,
        selector = selector,
        property = property,
        value = value,
        priority = RulePriority.READER_OVERRIDE,
        batchId = BatchId.BATCH_4
    )

    /**
     * Same as createOverrideRule except for the READER_DEFAULT priority. It takes no condition, so
     * its rules keep CssRule's default condition. getRules also calls it inline for the body color
     * rule, so any new parameter added here needs a default value to leave every existing call
     * site unchanged.
     */
    private fun createDefaultRule(
        id: String,
        selector: Selector,
        property: CssProperty,
        value: CssValue
    ): CssRule = CssRule(
        id = id,
        selector = selector,
        property = property,
        value = value,
        priority = RulePriority.READER_DEFAULT,
        batchId = BatchId.BATCH_4
    )
}
