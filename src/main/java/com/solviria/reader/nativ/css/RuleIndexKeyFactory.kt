package com.solviria.reader.nativ.css

/**
 * Rule index anahtarı.
 *
 * - Tag selector `div` → TAG("div")
 * - Class selector `.foo` → CLASS("foo")
 * - Id selector `#foo` → ID("foo")
 * - Descendant `X Y` → son part'ın (Y) key'i
 * - Compound `tag.class` → TAG_CLASS("tag", "class")
 *
 * Null döner ise seçici indekslenemez.
 */
internal fun ruleIndexKeyOf(selector: Selector): RuleIndexKey? {
    // Descendant: son part'a bak
    val target: Selector = ruleIndexKeyFor(selector) ?: return null
    // Only the four simple forms get a key; attribute, :not, :visited and :focus targets fall
    // through to null and cannot be indexed.
    return when (target) {
        is Selector.TagSelector -> RuleIndexKey(RuleIndexKind.TAG, target.tagName)
        is Selector.ClassSelector -> RuleIndexKey(RuleIndexKind.CLASS, target.className)
        is Selector.IdSelector -> RuleIndexKey(RuleIndexKind.ID, target.idValue)
        is Selector.TagClass -> RuleIndexKey(RuleIndexKind.TAG_CLASS, target.tagName, target.className)
        // Diğer tipler → null
        else -> null
    }
}

/**
 * Unwraps one level only: a descendant whose last part is itself a pseudo wrapper, or an empty
 * descendant, returns that part or null as is.
 */
private fun ruleIndexKeyFor(selector: Selector): Selector? = when (selector) {
    is Selector.Descendant -> selector.parts.lastOrNull() ?: null
    is Selector.FirstLetter -> selector.target // ::first-letter → inner target key
    is Selector.Before -> selector.target
    else -> selector
}
