package com.solviria.app.core.utils

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Create a shared flow with replay and extra buffer capacity.
 */
fun <T> createSharedFlow(
    replay: Int = 0,
    extraBufferCapacity: Int = 1,
    onBufferOverflow: BufferOverflow = BufferOverflow.DROP_OLDEST
): MutableSharedFlow<T> {
    // The defaults give one slot of buffer with DROP_OLDEST, so emit never suspends and tryEmit
    // always succeeds, though slow collectors can miss values.
    return MutableSharedFlow(
        replay = replay,
        extraBufferCapacity = extraBufferCapacity,
        onBufferOverflow = onBufferOverflow
    )
}

/** The same shared flow, for callers that reach it as `FlowUtils.createSharedFlow` ([capacity] = extra buffer). */
object FlowUtils {
    fun <T> createSharedFlow(
        replay: Int = 0,
        capacity: Int = 1,
        onBufferOverflow: BufferOverflow = BufferOverflow.DROP_OLDEST
    ): MutableSharedFlow<T> = com.solviria.app.core.utils.createSharedFlow(replay, capacity, onBufferOverflow)
}
