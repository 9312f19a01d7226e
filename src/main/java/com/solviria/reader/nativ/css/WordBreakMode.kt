/*
 * Word-break choices for deciding where lines may split inside words.
 */
package com.solviria.reader.nativ.css

/**
 * CSS word-break.
 */
enum class WordBreakMode {
    NORMAL,
    BREAK_ALL,
    KEEP_ALL,
}
