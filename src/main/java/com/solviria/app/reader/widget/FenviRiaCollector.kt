/*
 * Passes each online chapter navigation state from a flow to the dialog's
 * handleNavigationStateProxy; null emissions are dropped.
 */
package com.solviria.app.reader.widget

import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import kotlinx.coroutines.flow.FlowCollector

internal class FenviRiaCollector(private val dialog: CatalogueDialog) :
    FlowCollector<OnlineChapterNavigationState?> {

    override suspend fun emit(value: OnlineChapterNavigationState?) {
        onFenviRiaChanged(value)
    }

    private fun onFenviRiaChanged(state: OnlineChapterNavigationState?) {
        state?.let(dialog::`handleNavigationStateProxy`)
    }
}
