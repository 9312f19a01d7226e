/*
 * Supplies comparators that put page rectangles and selection hits into vertical reading order.
 * They rank by top edge or by vertical center, and the wrapper variants break ties by left edge.
 * Each comparator is generic in T yet casts its arguments, so elements must really be RectF, or
 * PageHit for the selection variants, or compare throws ClassCastException. A wrapper consults its
 * base comparator first and reads the left edge only when the base returns zero, so the base must
 * accept the same element type.
 */
package org.readium.adapter.pdfium.navigator

import android.graphics.RectF
import java.util.Comparator

internal class PdfiumDocumentFragment {

    /**
     * Carries a hit's bounds, which the selection comparators read through bounds().
     */
    internal class PageHit(
        val _bounds: RectF,
    ) {
        fun bounds(): RectF = _bounds
    }

    class RectTopComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int =
            compareValues((a as RectF).top, (b as RectF).top)
    }

    class CenterYComparator<T> : Comparator<T> {
        /**
         * Ranks by vertical center: a rect spanning top 10 to bottom 20 (center 15) sorts before
         * one spanning top 0 to bottom 40 (center 20), though RectTopComparator would order them
         * the other way.
         */
        override fun compare(a: T, b: T): Int =
            compareValues((a as RectF).centerY(), (b as RectF).centerY())
    }

    class SelectionTopComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int =
            compareValues((a as PageHit).bounds().top, (b as PageHit).bounds().top)
    }

    // Orders by the base comparator, then by the left edge.
    class RectLeftTiebreakComparator<T>(private val _base: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int = _base.compare(a, b).let { result ->
            if (result == 0) {
                compareValues((a as RectF).left, (b as RectF).left)
            } else {
                result
            }
        }
    }
    // Orders by the base comparator, then by the left edge.
    class RectLeftSecondComparator<T>(private val _base: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int = _base.compare(a, b).let { result ->
            if (result == 0) {
                compareValues((a as RectF).left, (b as RectF).left)
            } else {
                result
            }
        }
    }
    // Orders by the base comparator, then by the left edge of the hit bounds.
    class SelectionLeftTiebreakComparator<T>(private val _base: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int = _base.compare(a, b).let { result ->
            if (result == 0) {
                compareValues((a as PageHit).bounds().left, (b as PageHit).bounds().left)
            } else {
                result
            }
        }
    }
    // Orders by the base comparator, then by the left edge.
    class RectLeftFallbackComparator<T>(private val _base: Comparator<T>) : Comparator<T> {
        override fun compare(a: T, b: T): Int = _base.compare(a, b).let { result ->
            if (result == 0) {
                compareValues((a as RectF).left, (b as RectF).left)
            } else {
                result
            }
        }
    }
    class RectTopFallbackComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int =
            compareValues((a as RectF).top, (b as RectF).top)
    }
}
