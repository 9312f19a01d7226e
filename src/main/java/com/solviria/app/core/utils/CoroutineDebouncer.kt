/*
 * Delays a suspend action and cancels the previously launched job first. In a burst of submissions
 * spaced closer than delayMillis, only the last one runs.
 */
package com.solviria.app.core.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoroutineDebouncer(private val delayMillis: Long) {
    private var job: Job? = null

    fun submit(scope: CoroutineScope, action: suspend () -> Unit) {
        job?.cancel()
        job = scope.launch {
            delay(delayMillis)
            action()
        }
    }

    fun cancel() {
        job?.cancel()
    }
}
