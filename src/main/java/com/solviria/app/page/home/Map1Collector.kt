/*
 * For each upstream user, emits downstream whether channel policy allows AI search for its isVVIP
 * flag; a null user counts as false.
 */
package com.solviria.app.page.home

import channel.ChannelManager
import com.solviria.app.data.model.domain.UserInfo

class Map1Collector<T1 : UserInfo?>(
    val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean?>
) : kotlinx.coroutines.flow.FlowCollector<T1?> {
    override suspend fun emit(value: T1?) {
        downstream.emit(ChannelManager.getPolicy().features.isAiSearchAllowed(value?.isVVIP ?: false))
    }
}
