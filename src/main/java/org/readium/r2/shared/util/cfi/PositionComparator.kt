/*
 * Orders parsed CFIs by their range start only, ignoring package path; merge sorts pieces with it
 * before joining them.
 */
package org.readium.r2.shared.util.cfi

import org.readium.r2.shared.util.cfi.CFIUtil.ParsedCfi

class PositionComparator : Comparator<ParsedCfi> {

    override fun compare(first: ParsedCfi, second: ParsedCfi): Int =
        compareValuesBy(first, second) { it.partialRange.start }
}
