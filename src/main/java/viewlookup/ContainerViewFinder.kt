package viewlookup

import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.view.ScrollingView

/** Finds the scrolling container a view sits in. */
object ContainerViewFinder {
    /** The nearest ancestor of [owner] (not owner itself) that scrolls, or null. */
    fun find(owner: ViewGroup): ViewGroup? {
        var parent = owner.parent
        while (parent != null) {
            if (parent is ViewGroup && isScrolling(parent)) return parent
            parent = parent.parent
        }
        return null
    }

    private fun isScrolling(view: ViewGroup): Boolean =
        view is ScrollingView || view is ScrollView || view is HorizontalScrollView || view is AbsListView
}
