/*
 * Five white-space modes controlling how spaces and line breaks are kept.
 */
package com.solviria.reader.nativ.css

/**
 * CSS white-space.
 */
enum class WhiteSpaceMode {
    NORMAL,
    PRE_WRAP,
    PRE_LINE,
    PRE,
    NOWRAP,
}
