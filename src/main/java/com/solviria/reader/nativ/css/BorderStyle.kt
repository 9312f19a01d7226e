/*
 * Border line styles: solid, dashed, dotted or double, with no NONE value.
 */
package com.solviria.reader.nativ.css

enum class BorderStyle {
    SOLID,
    DASHED,
    DOTTED,
    DOUBLE,
}
