package com.solviria.reader.nativ.css.override

/**
 * Rule priority levels, ordered from lowest to highest.
 * Values correspond to specified ordinals: UA=0, Author=10, ReaderDefault=20, ReaderOverride=30, Inline=40.
 */
enum class RulePriority(val ordinalValue: Int) {
    /**
     * Gaps of ten between the values leave room to insert levels without renumbering.
     */
    UA_DEFAULT(0),
    AUTHOR(10),
    READER_DEFAULT(20),
    READER_OVERRIDE(30),
    INLINE(40)
}
