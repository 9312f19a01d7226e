/*
 * Builds the fixed batch 3 font-family rules. Text tags get the reader-font token at
 * READER_OVERRIDE, and a few wrapper tags get the same rule with an explicit AlwaysCondition.
 * Code, math and ruby tags get PreserveAuthorValue at READER_DEFAULT. Each private builder maps a
 * tag list through one of two helpers that set the priority and BatchId.BATCH_3, getRules
 * concatenates the three results, and no state is mutable.
 */
package reader.style

import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.RulePriority

/**
 * Batch 3 font rules: font-family assignments for text elements and table cells.
 *
 * Text-bearing elements receive rules that assign the `reader-font` token.
 * Code/math/ruby elements receive PRESERVE rules
 * so that author font choices are kept.
 */
object Batch3FontRules {

    /**
     * Returns a new list of 39 rules on each call: 23 text-tag overrides, then 3 wrapper
     * overrides, then 13 preserve rules. The three tag lists share no tag, so each tag gets
     * exactly one font-family rule from this object.
     */
    fun getRules(): List<CssRule> = buildList {
        addAll(pSectionFontRules())
        addAll(wrapperFontRules())
        addAll(preserveFontRules())
    }

    // Elements that receive the reader-font override rules
    private val pSectionElements = listOf(
        "p", "li", "dd", "dt", "blockquote", "td", "th",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "a", "strong", "em", "b", "u",
        "figcaption", "caption", "label", "summary", "details"
    )

    /**
     * Rules for these tags match the text-tag rules except that they pass
     * RuleCondition.AlwaysCondition instead of leaving the condition null.
     */
    private val wrapperElements = listOf("div", "span", "i")

    // Code/math/ruby elements → PRESERVE_AUTHOR (don't override)
    private val preserveElements = listOf(
        "code", "pre", "kbd", "samp", "tt", "ruby", "rt",
        "math", "mrow", "mi", "mo", "mn", "mtext"
    )

    /**
     * Ids follow the pattern reader.batch3.<tag>.font-family; for example, td gives
     * "reader.batch3.td.font-family". The condition stays null through createOverrideRule's
     * default.
     */
    private fun pSectionFontRules(): List<CssRule> = pSectionElements.map { tag ->
        createOverrideRule(
            id = "reader.batch3.$tag.font-family",
            selector = Selector.TagSelector(tag),
            property = CssProperty.FONT_FAMILY,
            value = CssValue.TokenValue("reader-font")
        )
    }

    private fun wrapperFontRules(): List<CssRule> = wrapperElements.map { tag ->
        createOverrideRule(
            id = "reader.batch3.$tag.font-family",
            selector = Selector.TagSelector(tag),
            property = CssProperty.FONT_FAMILY,
            value = CssValue.TokenValue("reader-font"),
            condition = RuleCondition.AlwaysCondition
        )
    }

    /**
     * Appends the -preserve suffix to the id, for example
     * "reader.batch3.code.font-family-preserve". These rules use the lower READER_DEFAULT priority
     * with PreserveAuthorValue in place of a token.
     */
    private fun preserveFontRules(): List<CssRule> = preserveElements.map { tag ->
        createDefaultRule(
            id = "reader.batch3.$tag.font-family-preserve",
            selector = Selector.TagSelector(tag),
            property = CssProperty.FONT_FAMILY,
            value = CssValue.PreserveAuthorValue
        )
    }

    private fun createOverrideRule(
        id: String,
        selector: Selector,
        property: CssProperty,
        value: CssValue,
        condition: RuleCondition? = null
    ): CssRule = CssRule(
        id = id,
        selector = selector,
        property = property,
        value = value,
        priority = RulePriority.READER_OVERRIDE,
        batchId = BatchId.BATCH_3,
        condition = condition
    )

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
        batchId = BatchId.BATCH_3
    )
}
