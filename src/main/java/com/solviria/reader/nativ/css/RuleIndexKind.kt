/*
 * Kind of a RuleIndexKey, one per selector shape that ruleIndexKeyOf indexes.
 */
package com.solviria.reader.nativ.css

internal enum class RuleIndexKind {
    TAG,
    CLASS,
    ID,
    TAG_CLASS,
}
