/*
 * Key built by ruleIndexKeyOf; secondary holds the class name only for TAG_CLASS.
 */
package com.solviria.reader.nativ.css

internal data class RuleIndexKey(
    val kind: RuleIndexKind,
    val primary: String,
    val secondary: String = "",
)
