/*
 * Orders format spans by start, ascending, and compares no other field.
 */
package com.solviria.app.reader.translation

import app.translation.FormatSpan
import kotlin.Comparator

class OrderByValueComparator: Comparator<FormatSpan>{
    override fun compare(
        a: FormatSpan,
        b: FormatSpan
    ) = compareValues(a.start, b.start)
}
