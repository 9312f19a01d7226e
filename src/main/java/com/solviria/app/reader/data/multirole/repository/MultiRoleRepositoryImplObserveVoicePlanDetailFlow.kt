/*
 * Adapts a nullable detail flow by collecting the upstream through
 * MultiRoleRepositoryImplObserveVoicePlanDetailCollector, which does the per-value mapping.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Wraps each cached detail in a Result, reporting empty data when it is missing.
internal class MultiRoleRepositoryImplObserveVoicePlanDetailFlow(
    private val upstream: Flow<MultiRoleVoicePlanDetail?>,
) : Flow<Result<MultiRoleVoicePlanDetail>> {
    override suspend fun collect(collector: FlowCollector<Result<MultiRoleVoicePlanDetail>>) {
        // A new wrapper is built on every collect call, so separate collectors never share one.
        val wrapped: FlowCollector<MultiRoleVoicePlanDetail?> = MultiRoleRepositoryImplObserveVoicePlanDetailCollector(collector)
        upstream.collect(wrapped)
    }
}
