/*
 * Floating button that steps back through a last-in, first-out stack of reader positions. A tap
 * pops the newest entry and passes its locator to onReturnRequested, and a long press empties the
 * stack. The button hides whenever the stack ends up empty.
 */
package com.solviria.app.reader.page.note

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.readium.r2.shared.publication.Locator

/**
 * View for 'return to before'
 */
class ReturnFab @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FloatingActionButton(context, attrs, defStyleAttr) {

    private val returnStack = ArrayDeque<ReturnEntry>()

    var onReturnRequested: ((Locator) -> Unit)? = null


    private data class ReturnEntry(
        val fromLocator: Locator,
        val pushedAt: Long
    )

    /**
     * Starts hidden. The long-press handler returns true, so a long press does not also count as a
     * click.
     */
    init {
        visibility = View.GONE
        setOnClickListener { returnToPrevious() }
        setOnLongClickListener {
            clearStack()
            true
        }
    }

    fun getStackDepth() = returnStack.size


    /**
     * Return to before
     */
    fun returnToPrevious() {
        val entry = returnStack.removeLastOrNull()
        if (entry == null) {
            visibility = View.GONE
            return
        }

        // The entry is popped even when no callback is set.
        onReturnRequested?.invoke(entry.fromLocator)

        if (returnStack.isEmpty()) {
            visibility = View.GONE
        }
    }

    /**
     * Clear stack
     */
    fun clearStack() {
        returnStack.clear()
        visibility = View.GONE
    }

    companion object
}
