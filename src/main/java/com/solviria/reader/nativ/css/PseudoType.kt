/*
 * Two pseudo-element kinds, matching the FirstLetter and Before selector variants.
 */
package com.solviria.reader.nativ.css

enum class PseudoType {
    FIRST_LETTER,  // ::first-letter
    BEFORE         // ::before
}
