/*
 * List marker types: bullet shapes, numeric, alphabetic, Roman and Greek counters, or NONE.
 */
package com.solviria.reader.nativ.css

enum class ListStyleType {
    DISC,
    CIRCLE,
    SQUARE,
    DECIMAL,
    DECIMAL_LEADING_ZERO,
    LOWER_ALPHA,
    UPPER_ALPHA,
    LOWER_ROMAN,
    UPPER_ROMAN,
    LOWER_GREEK,
    NONE,
}
