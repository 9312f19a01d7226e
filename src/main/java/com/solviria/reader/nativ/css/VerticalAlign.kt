/*
 * Vertical-align keywords for inline content, ranging from SUB and SUPER to TEXT_BOTTOM.
 */
package com.solviria.reader.nativ.css

/**
 * CSS vertical-align.
 */
enum class VerticalAlign {
    SUB,
    SUPER,
    BASELINE,
    TEXT_TOP,
    MIDDLE,
    TEXT_BOTTOM,
}
