/*
 * Exposes a Flow of plan-summary entity lists as a Flow of domain summary lists. Each collect call
 * starts its own upstream collection through an ObservePlanSummariesMapCollector, and nothing is
 * read before that.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObservePlanSummariesFlow(
    private val upstream: Flow<List<MultiRolePlanSummaryEntity>>
) : Flow<List<MultiRoleVoicePlanSummary>> {
    override suspend fun collect(collector: FlowCollector<List<MultiRoleVoicePlanSummary>>) {
        upstream.collect(ObservePlanSummariesMapCollector(collector))
    }
}
