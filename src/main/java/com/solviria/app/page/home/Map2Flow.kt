/*
 * Boolean flow over a user flow; each collection subscribes upstream anew through Map2Collector,
 * emitting one flag per user.
 */
package com.solviria.app.page.home

import com.solviria.app.data.model.domain.UserInfo

class Map2Flow<T1 : UserInfo?>(
    private val upstream: kotlinx.coroutines.flow.Flow<T1?>
) : kotlinx.coroutines.flow.Flow<Boolean?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean?>) {
        upstream.collect(Map2Collector(collector))
    }
}
