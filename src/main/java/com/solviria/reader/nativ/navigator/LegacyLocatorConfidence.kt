/*
 * Records which input settled a resolved chapter, listed in the order resolve tries them.
 */
package com.solviria.reader.nativ.navigator

internal enum class LegacyLocatorConfidence {
    NATIVE,
    HREF,
    TOTAL_PROGRESSION,
    MISSING,
}
