/*
 * Font variant choices: normal glyphs or small capitals.
 */
package com.solviria.reader.nativ.css

enum class FontVariant {
    NORMAL,
    SMALL_CAPS,
}
