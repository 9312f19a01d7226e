/*
 * Emits downstream whether each upstream login type is a guest login; a null type emits false
 * without calling isGuestLogin.
 */
package com.solviria.app.page.home

import com.solviria.app.data.model.enums.LoginType

class Map3Collector<T1 : LoginType?>(
    val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean?>
) : kotlinx.coroutines.flow.FlowCollector<T1?> {
    override suspend fun emit(value: T1?) {
        downstream.emit(value != null && LoginType.isGuestLogin(value))
    }
}
