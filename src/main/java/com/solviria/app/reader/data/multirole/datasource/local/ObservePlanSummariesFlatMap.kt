/*
 * Builds the plan-summaries stream for one book from a DaoBundle. When planSummaryDao is present,
 * its entity Flow for bookId is wrapped in ObservePlanSummariesFlow; otherwise a single empty list
 * stands in.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ObservePlanSummariesFlatMap(
    private val bookId: String
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<MultiRoleVoicePlanSummary>>,
        bundle: MultiRoleLocalDataSourceImpl.DaoBundle
    ) {
        val flow = bundle.planSummaryDao?.observeByBookId(bookId)
            ?.let { ObservePlanSummariesFlow(it) }
            ?: flowOf(emptyList())
        // emitAll suspends while the chosen flow is active and forwards each list as it arrives.
        collector.emitAll(flow)
    }
}
