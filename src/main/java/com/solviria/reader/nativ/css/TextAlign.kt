/*
 * Horizontal text alignment choices: left, center, right, or justified to both edges.
 */
package com.solviria.reader.nativ.css

enum class TextAlign {
    LEFT,
    CENTER,
    RIGHT,
    JUSTIFY,
}
