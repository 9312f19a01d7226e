/*
 * Error fallback for plan-detail observation: logs the throwable, then emits null so collectors
 * see no detail rather than an exception.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import app.log.ReaderLogger
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import kotlinx.coroutines.flow.FlowCollector

/**
 * 说明：记录错误并发出 null
 */
internal suspend fun FlowCollector<MultiRoleVoicePlanDetail?>.handlePlanDetailError(throwable: Throwable) {
    ReaderLogger.error("MultiRoleLocalDS", "observePlanDetail error", throwable)
    emit(null)
}
