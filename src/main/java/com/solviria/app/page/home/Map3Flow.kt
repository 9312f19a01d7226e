/*
 * Cold Boolean flow over login types: collecting it collects upstream through Map3Collector, one
 * guest-login flag per value.
 */
package com.solviria.app.page.home

import com.solviria.app.data.model.enums.LoginType

class Map3Flow<T1 : LoginType?>(
    private val upstream: kotlinx.coroutines.flow.Flow<T1?>
) : kotlinx.coroutines.flow.Flow<Boolean?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean?>) {
        upstream.collect(Map3Collector(collector))
    }
}
