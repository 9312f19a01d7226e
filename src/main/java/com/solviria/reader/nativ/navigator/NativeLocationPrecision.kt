/*
 * How precisely a normalized location pins down its reading position.
 */
package com.solviria.reader.nativ.navigator

enum class NativeLocationPrecision {
    EXACT_CFI,
    EXACT_TEXT_RANGE,
    CHAPTER_ONLY,
    APPROXIMATE_TOTAL,
    INVALID,
}
