/*
 * Adapts nullable plan details to Result values. A present detail becomes Result.Success, and null
 * becomes Result.EmptyData with a fixed message. This gives downstream one Result for every
 * upstream emission instead of a null.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import kotlinx.coroutines.flow.FlowCollector

internal class MultiRoleRepositoryImplObserveVoicePlanDetailCollector(
    private val collector: FlowCollector<Result<MultiRoleVoicePlanDetail>>,
) : FlowCollector<MultiRoleVoicePlanDetail?> {
    override suspend fun emit(value: MultiRoleVoicePlanDetail?) {
        collector.emit(
            value?.let { Result.Success(it) }
                ?: Result.EmptyData("Multi-role voice plan detail is unavailable")
        )
    }
}
