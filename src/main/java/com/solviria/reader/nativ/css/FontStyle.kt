/*
 * Font slant choices: normal upright, italic, or oblique.
 */
package com.solviria.reader.nativ.css

enum class FontStyle {
    NORMAL,
    ITALIC,
    OBLIQUE,
}
