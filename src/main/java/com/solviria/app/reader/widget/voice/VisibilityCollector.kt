/*
 * Shows the offline tab red dot for each true emission and hides it for false; nothing happens
 * without a binding.
 */
package com.solviria.app.reader.widget.voice

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

class VisibilityCollector(
    private val window: VoiceSelectPopupWindow,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        window.binding?.offlineTabRedDot?.visibility = if (value) View.VISIBLE else View.GONE
    }
}
