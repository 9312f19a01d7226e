package app.color

import com.solviria.reader.nativ.css.PseudoType
import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.SelectorMatcher

/**
 * A `::before` / `::first-letter` rule: the element selector it applies to ([target]), the
 * pseudo-element [type], its inline style and (for ::before) the generated `content` text.
 */
data class PseudoRule(
    val target: Selector,
    val type: PseudoType,
    val inlineStyle: InlineStyleRange,
    val contentText: String?,
) {
    val selector: Selector get() = target

    val pseudoType: PseudoType get() = type

    /** Whether [target] matches the element (same matching as [CssRule.matches]). */
    fun matches(
        tagName: String,
        classes: List<String>,
        idValue: String?,
        ancestorChain: List<ElementCtx>,
        attributes: Map<String, String> = emptyMap(),
    ): Boolean = SelectorMatcher.matches(target, tagName, classes, idValue, ancestorChain, attributes)
}
