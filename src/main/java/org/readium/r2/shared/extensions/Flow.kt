/*
 * Extensions that turn StateFlow transformations back into StateFlows, started eagerly in the
 * caller's scope. Each one seeds its result by applying the transform to the current upstream
 * value or values, so the new StateFlow has a value before collection begins.
 */
package org.readium.r2.shared.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Combine two StateFlows into a StateFlow.
 */
public fun <T1, T2, R> StateFlow<T1>.combineStateIn(
    coroutineScope: CoroutineScope,
    flow: StateFlow<T2>,
    transform: (T1, T2) -> R,
): StateFlow<R> {
    // combine recomputes on each emission of either flow, and collection runs until coroutineScope
    // is cancelled.
    return combine(flow, transform)
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = transform(value, flow.value)
        )
}

/**
 * Maps a StateFlow to another StateFlow.
 */
public fun <T, M> StateFlow<T>.mapStateIn(
    coroutineScope: CoroutineScope,
    transform: (T) -> M,
): StateFlow<M> {
    // The hand-written Flow passes each upstream value through transform, so the current value is
    // transformed once for initialValue and again when collection starts.
    return object : Flow<M> {
        override suspend fun collect(collector: FlowCollector<M>) {
            this@mapStateIn.collect {
                collector.emit(transform(it))
            }
        }
    }
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = transform(value)
        )
}
