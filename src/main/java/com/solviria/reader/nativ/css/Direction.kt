/*
 * Text direction values: left-to-right, right-to-left, and an AUTO option.
 */
package com.solviria.reader.nativ.css

enum class Direction {
    LTR,
    RTL,
    AUTO,
}
