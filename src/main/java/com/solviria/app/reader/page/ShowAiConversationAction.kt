/*
 * Shows the AI conversation dialog quoting the selected text, recording an analytics press just
 * before it opens.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.widget.aiconversation.AiConversationDialog

internal class ShowAiConversationAction(
    private val fragment: VisualReaderFragment,
    private val data: SelectionOperateData
) : () -> Unit {
    override fun invoke() {
        // Skips when the fragment is detached, when its state is saved (showing would throw), or
        // when a dialog with this tag already exists, so repeated taps open only one.
        if (fragment.isAdded && !fragment.childFragmentManager.isStateSaved && fragment.childFragmentManager.findFragmentByTag("ai_conversation_dialog") == null) {
            AnalyticsUtil.trackPress("rdify_ainvest_askAI")
            val dialog = AiConversationDialog.create()
            dialog.setQuoteSource(data)
            // The tag must match the one looked up above for the duplicate check to work.
            dialog.show(fragment.childFragmentManager, "ai_conversation_dialog")
        }
    }
}
