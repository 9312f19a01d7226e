/*
 * Declares the batch-5 reader rules as one fixed list of CssRule values, all tagged BATCH_5, built
 * once when the object is first accessed. Two private helpers fill every field except the
 * condition and differ only in priority, READER_DEFAULT versus READER_OVERRIDE. Rules that need a
 * viewport condition call the CssRule constructor directly. Each id embeds the tag, so ids stay
 * distinct per tag and property.
 */
package reader.style

import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.RulePriority

object Batch5Rules {

    /**
     * Used for the table, pre and img sizing rules.
     */
    private fun defaultRule(id: String, selector: Selector, property: CssProperty, value: CssValue) = CssRule(
        id = id,
        selector = selector,
        property = property,
        value = value,
        priority = RulePriority.READER_DEFAULT,
        batchId = BatchId.BATCH_5
    )
    /**
     * Used only for the unconditional float reset below.
     */
    private fun overrideRule(id: String, selector: Selector, property: CssProperty, value: CssValue) = CssRule(
        id = id,
        selector = selector,
        property = property,
        value = value,
        priority = RulePriority.READER_OVERRIDE,
        batchId = BatchId.BATCH_5
    )

    /**
     * buildList keeps insertion order, and the list ends with 25 rules: 4 for table and pre, 2 for
     * img, 1 narrow table rule, 15 unconditional float rules and 3 narrow float rules.
     */
    val rules: List<CssRule> = buildList {
        listOf("table", "pre").forEach { tag ->
            add(defaultRule(
                "reader.batch5.$tag.max-width",
                Selector.TagSelector(tag),
                CssProperty.MAX_WIDTH,
                CssValue.PercentageValue(100f)
            ))
            // For "pre" this yields the id "reader.batch5.pre.overflow-x".
            add(defaultRule(
                "reader.batch5.$tag.overflow-x",
                Selector.TagSelector(tag),
                CssProperty.OVERFLOW_X,
                CssValue.KeywordValue("auto")
            ))
        }

        // The 90vh cap equals the MAX_HEIGHT maximum for img in NegativeRules.
        add(defaultRule(
            "reader.batch5.img.max-height",
            Selector.TagSelector("img"),
            CssProperty.MAX_HEIGHT,
            CssValue.ViewportHeightValue(90f)
        ))
        add(defaultRule(
            "reader.batch5.img.object-fit",
            Selector.TagSelector("img"),
            CssProperty.OBJECT_FIT,
            CssValue.KeywordValue("contain")
        ))

        // Applies only under ViewportNarrowerThan(600), and its 4px value equals the
        // BORDER_SPACING maximum for table in NegativeRules.
        add(CssRule(
            id = "reader.batch5.table.border-spacing-narrow",
            selector = Selector.TagSelector("table"),
            property = CssProperty.BORDER_SPACING,
            value = CssValue.PixelValue(4f),
            priority = RulePriority.READER_OVERRIDE,
            batchId = BatchId.BATCH_5,
            condition = RuleCondition.ViewportNarrowerThan(600)
        ))

        listOf("p", "li", "dd", "dt", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6",
            "span", "div", "section", "article").forEach { tag ->
            add(overrideRule(
                "reader.batch5.$tag.float-none",
                Selector.TagSelector(tag),
                CssProperty.FLOAT,
                CssValue.KeywordValue("none")
            ))
        }

        // Unlike the tags above, figure, aside and img lose their float only under the same 600px
        // narrow-viewport condition.
        listOf("figure", "aside", "img").forEach { tag ->
            add(CssRule(
                id = "reader.batch5.$tag.float-none-narrow",
                selector = Selector.TagSelector(tag),
                property = CssProperty.FLOAT,
                value = CssValue.KeywordValue("none"),
                priority = RulePriority.READER_OVERRIDE,
                batchId = BatchId.BATCH_5,
                condition = RuleCondition.ViewportNarrowerThan(600)
            ))
        }
    }
}
