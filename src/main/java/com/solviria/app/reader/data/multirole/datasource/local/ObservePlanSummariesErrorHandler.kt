/*
 * Logs a failure of the plan-summaries stream, then emits an empty list to the same collector, so
 * downstream sees no plans rather than the exception.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger

internal class ObservePlanSummariesErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<List<MultiRoleVoicePlanSummary>>,
        e: Throwable
    ) {
        ReaderLogger.error("MultiRoleLocalDS", "observePlanSummaries error", e)
        collector.emit(emptyList())
    }
}
