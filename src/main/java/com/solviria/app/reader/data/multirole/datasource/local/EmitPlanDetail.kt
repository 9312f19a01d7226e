/*
 * Forwards one voice plan's detail into the caller's flow, converting each entity to the model.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import lk.toVoicePlanDetailFromEntity
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * 说明：转发方案详情；没有 DAO 或数据流时发出 null
 */
internal suspend fun FlowCollector<MultiRoleVoicePlanDetail?>.emitPlanDetail(
    bookId: String,
    planId: String,
    daoBundle: MultiRoleLocalDataSourceImpl.DaoBundle,
) {
    val dao = daoBundle.planDetailDao
    val flow = if (dao != null) {
        // The row is looked up by book and plan together; a missing row emits null, and a DAO that
        // returns no flow yields a single null.
        dao.observeByPlan(bookId, planId)?.map { it?.toVoicePlanDetailFromEntity() }
            ?: flowOf(null)
    } else {
        flowOf(null)
    }
    emitAll(flow)
}
