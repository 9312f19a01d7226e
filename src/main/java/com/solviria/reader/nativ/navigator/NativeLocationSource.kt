/*
 * Which locator data a normalized location was derived from.
 */
package com.solviria.reader.nativ.navigator

enum class NativeLocationSource {
    SPLIT_CFI,
    UNIFIED_TEXT_RANGE,
    HREF,
    TOTAL_PROGRESSION,
    NONE,
}
