package com.solviria.app.reader.widget

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup

/**
 * Splits the container into left and right halves so that touches anywhere in it reach one of the
 * two views.
 */
class SplitTouchDelegate(
    container: ViewGroup,
    goBack: View,
    playHere: View
) : TouchDelegate(
    Rect(),
    container
) {
    // The container is split at the right edge of the leftmost view.
    private val delegates = listOf(goBack, playHere).sortedWith(LeftComparator()).let {
        // The split point is measured when the delegate is created, so it goes stale if the layout
        // changes later.
        val bound = Rect()

        it[0].getDrawingRect(bound)
        container.offsetDescendantRectToMyCoords(it[0], bound)

        listOf(
            TouchDelegate(Rect(0, 0, bound.right, container.height), it[0]),
            TouchDelegate(
                Rect(bound.right, 0, container.width, container.height),
                it[1]
            )
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The left region is tried first, and the first delegate that handles the event stops the
        // search.
        return delegates.any { it.onTouchEvent(event) }
    }

    private class LeftComparator : Comparator<View> {
        override fun compare(o1: View?, o2: View?): Int {
            // Both views are always non-null here, because they come from the non-null constructor
            // parameters.
            return o1!!.left.compareTo(o2!!.left)
        }
    }
}
