/*
 * Holds one engine default rule as a typed selector, property and value, with reader-default
 * priority unless given, its batch, and an optional condition.
 */
package reader.style

import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.RulePriority

/**
 * 引擎默认样式规则——非 CSS 文本，数据类直接传参给 [CssRuleApplier]。
 */
data class CssDefaultRule(
    val id: String,
    val selector: Selector,
    val property: CssProperty,
    val value: CssValue,
    val priority: RulePriority = RulePriority.READER_DEFAULT,
    val batchId: BatchId,
    val condition: RuleCondition? = null,
)
/**
 * Alias for the same class.
 */
typealias CssRule = CssDefaultRule
