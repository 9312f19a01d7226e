/*
 * Turns a user flow into a Boolean flow: collecting it collects upstream through Map1Collector, so
 * nothing runs until collected.
 */
package com.solviria.app.page.home

import com.solviria.app.data.model.domain.UserInfo

class Map1Flow<T1 : UserInfo?>(
    private val upstream: kotlinx.coroutines.flow.Flow<T1?>
) : kotlinx.coroutines.flow.Flow<Boolean?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean?>) {
        upstream.collect(Map1Collector(collector))
    }
}
