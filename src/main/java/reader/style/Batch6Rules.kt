/*
 * Builds the batch-6 list of rules that reset blend and shadow properties on common tags, all at
 * READER_OVERRIDE priority under BATCH_6, built once in insertion order.
 */
package reader.style

import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.RulePriority

object Batch6Rules {

    private fun overrideRule(id: String, selector: Selector, property: CssProperty, value: CssValue) = CssRule(
        id = id,
        selector = selector,
        property = property,
        value = value,
        priority = RulePriority.READER_OVERRIDE,
        batchId = BatchId.BATCH_6
    )

    val rules: List<CssRule> = buildList {
        // One mix-blend-mode rule per tag, giving five rules in all.
        listOf("div", "span", "p", "img", "svg").forEach { tag ->
            add(overrideRule(
                "reader.batch6.$tag.mix-blend-mode-clear",
                Selector.TagSelector(tag),
                CssProperty.MIX_BLEND_MODE,
                CssValue.KeywordValue("normal")
            ))
        }

        // Each of these 14 tags gets two rules, so the list ends with 33 rules. div, span and p
        // appear in both loops, but under different properties and ids.
        listOf("p", "li", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6",
            "code", "pre", "span", "a", "div").forEach { tag ->
            add(overrideRule(
                "reader.batch6.$tag.box-shadow-clear",
                Selector.TagSelector(tag),
                CssProperty.BOX_SHADOW,
                CssValue.KeywordValue("none")
            ))
            add(overrideRule(
                "reader.batch6.$tag.text-shadow-clear",
                Selector.TagSelector(tag),
                CssProperty.TEXT_SHADOW,
                CssValue.KeywordValue("none")
            ))
        }
    }
}
