/*
 * Case transforms for text: none, all upper, all lower, or capitalized words.
 */
package com.solviria.reader.nativ.css

enum class TextTransformMode {
    NONE,
    UPPERCASE,
    LOWERCASE,
    CAPITALIZE,
}
