/*
 * Serves as the collector that ObservePlanSummariesFlow hands to the entity stream, so conversion
 * happens once per upstream emission. The upstream's emit call does not return until the
 * downstream emit has returned.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import kotlinx.coroutines.flow.FlowCollector
import lk.toVoicePlanSummaryFromEntity

/**
 * 把 DAO 发出的 Entity 列表映射为 Summary 列表后转发给下游。
 */
internal class ObservePlanSummariesMapCollector(
    private val collector: FlowCollector<List<MultiRoleVoicePlanSummary>>
) : FlowCollector<List<MultiRolePlanSummaryEntity>> {
    override suspend fun emit(value: List<MultiRolePlanSummaryEntity>) {
        // Order and length are kept, and an empty entity list still produces an emitted empty
        // list.
        collector.emit(value.map { it.toVoicePlanSummaryFromEntity() })
    }
}
