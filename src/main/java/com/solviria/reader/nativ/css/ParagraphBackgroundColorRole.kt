/*
 * Roles for which a paragraph background color is picked: code or quote.
 */
package com.solviria.reader.nativ.css

enum class ParagraphBackgroundColorRole {
    CODE,
    QUOTE,
}
