/*
 * Extensions that turn flows into StateFlows held in a coroutine scope.
 */
package com.solviria.app.reader.utils.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

fun <T, M> StateFlow<T>.mapStateIn(
    coroutineScope: CoroutineScope,
    transform: (value: T) -> M
): StateFlow<M> {
    // transform(value) seeds the result synchronously so it is valid at once; Eagerly then
    // collects straight away, so transform also runs again on the current upstream value.
    return map { transform(it) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, transform(value))
}

/**
 * Suspends until the upstream emits once and uses that item as the initial value; stateIn then
 * starts its own separate collection.
 */
suspend fun <P> Flow<P>.stateInFirst(scope: CoroutineScope, sharingStarted: SharingStarted) =
    stateIn(scope, sharingStarted, first())
