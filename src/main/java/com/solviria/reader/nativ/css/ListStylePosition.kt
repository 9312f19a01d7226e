/*
 * Whether a list marker sits inside or outside the item's content box.
 */
package com.solviria.reader.nativ.css

enum class ListStylePosition {
    INSIDE,
    OUTSIDE,
}
