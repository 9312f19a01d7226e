/*
 * Emits each upstream user's isVVIP flag downstream unchanged, sending false when the user itself
 * is null.
 */
package com.solviria.app.page.home

import com.solviria.app.data.model.domain.UserInfo

class Map2Collector<T1 : UserInfo?>(
    val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean?>
) : kotlinx.coroutines.flow.FlowCollector<T1?> {
    override suspend fun emit(value: T1?) {
        downstream.emit(value?.isVVIP ?: false)
    }
}
