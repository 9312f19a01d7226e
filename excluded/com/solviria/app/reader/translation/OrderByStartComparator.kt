package com.solviria.app.reader.translation

import kotlin.Comparator

/**
 * Orders format bindings by start offset; ties keep no defined order.
 */
class OrderByStartComparator: Comparator<BookTranslationController.FormatBinding> {
    override fun compare(a: BookTranslationController.FormatBinding, b: BookTranslationController.FormatBinding) = compareValues(a.start, b.start)
}
