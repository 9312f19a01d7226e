/*
 * Float placement for a block: none, or floated left or right.
 */
package com.solviria.reader.nativ.css

enum class FloatMode {
    NONE,
    LEFT,
    RIGHT
}
