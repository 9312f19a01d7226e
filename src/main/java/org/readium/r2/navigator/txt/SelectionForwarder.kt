/*
 * Relays selection clear and show events to the fragment's selectionListener, which is read at
 * each call, so a listener assigned later still receives them and a null listener drops them.
 */
package org.readium.r2.navigator.txt

import android.view.View
import selection.EnhancedSelectionData
import selection.SelectionListener

internal class SelectionForwarder(
  private val fragment: TxtNavigatorFragment<*, *>
) : SelectionListener {
  override fun clear() {
    fragment.selectionListener?.clear()
  }

  override fun show(renderView: View, selectionData: EnhancedSelectionData) {
    fragment.selectionListener?.show(renderView, selectionData)
  }
}
