/*
 * Handles each voice-plan result from a flow, ignoring anything that is not a success. A success
 * is summarized by the view model and checked against any pending sync state before it is
 * published as the plan summary.
 */
package com.solviria.app.reader.tts

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import kotlinx.coroutines.flow.FlowCollector

internal class MultiRolePlanCollector(
    private val viewModel: TtsViewModel,
) : FlowCollector<Result<MultiRoleVoicePlans>> {
    override suspend fun emit(value: Result<MultiRoleVoicePlans>) {
        onMultiRolePlansLoaded(value)
    }

    suspend fun onMultiRolePlansLoaded(result: Result<MultiRoleVoicePlans>) {
        if (result is Result.Success) {
            val summary = viewModel.summarizePlans(result.data)
            val pendingSync = viewModel.syncStateOf().value
            // When applySyncState returns true, the summary is not published and the pending sync
            // state stays as it is.
            if (viewModel.applySyncState(pendingSync, summary)) return
            if (pendingSync != null && viewModel.isPendingSyncMatching(pendingSync, summary)) {
                viewModel.syncStateOf().value = null
            }
            viewModel.planSummaryStateOf().value = summary
        }
    }
}
