/*
 * Suspends until the fragment is at least resumed, then shows the AI conversation dialog quoting
 * the selected text.
 */
package com.solviria.app.reader.page

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withStateAtLeast
import com.solviria.app.reader.page.note.SelectionOperateData

internal class AiConversationDialogLauncher(
    private val fragment: VisualReaderFragment,
    private val data: SelectionOperateData
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Waiting for RESUMED keeps the dialog from being shown while the fragment is in the
        // background.
        fragment.lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
            ShowAiConversationAction(fragment, data).invoke()
        }
    }
}
