package app.color

import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.Selector
import com.solviria.reader.nativ.css.SelectorMatcher

/**
 * Equality and hashCode include the selector, style and documentOrder. Two identical rules from
 * different positions are distinct.
 */
data class CssRule(
  val selector: Selector,
  val paragraphStyle: ParagraphStyle,
  val inlineStyle: InlineStyleRange? = null,
  val documentOrder: Int,
  /** Raw (property → value) pairs before sanitization — used for audit logging. */
  val rawDeclarations: List<Pair<String, String>> = emptyList(),
) {
  /** Whether this rule's selector matches the given element context.
   *
   * @param tagName tag name of the element
   * @param classes class names on the element
   * @param idValue id attribute of the element (null if absent)
   * @param ancestorChain ancestors of the element
   * @param attributes HTML attributes of the element; used for attribute selectors
   */
  fun matches(
    tagName: String,
    classes: List<String>,
    idValue: String?,
    ancestorChain: List<ElementCtx>,
    attributes: Map<String, String> = emptyMap(),
  ): Boolean = SelectorMatcher.matches(selector, tagName, classes, idValue, ancestorChain, attributes)
}
