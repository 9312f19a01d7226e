/*
 * Display kinds for an element, with NONE listed alongside the box types.
 */
package com.solviria.reader.nativ.css

enum class Display {
    NONE,
    BLOCK,
    INLINE,
    LIST_ITEM,
    TABLE,
}
