/*
 * Receives requests to show a selection over a render view, or clear it.
 */
package selection

import android.view.View

interface SelectionListener {
    fun clear()
    fun show(renderView: View, selectionData:EnhancedSelectionData)
}
