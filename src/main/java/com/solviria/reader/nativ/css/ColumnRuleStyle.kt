/*
 * Column rule line styles; unlike BorderStyle, this set also includes NONE.
 */
package com.solviria.reader.nativ.css

enum class ColumnRuleStyle {
    NONE,
    SOLID,
    DASHED,
    DOTTED,
    DOUBLE,
}
