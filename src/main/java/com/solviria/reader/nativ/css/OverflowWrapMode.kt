/*
 * Overflow-wrap modes for whether overlong words may break to fit a line.
 */
package com.solviria.reader.nativ.css

enum class OverflowWrapMode {
    NORMAL,
    BREAK_WORD,
    ANYWHERE,
}
