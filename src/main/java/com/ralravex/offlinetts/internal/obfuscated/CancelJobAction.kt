/*
 * Lets callers poll for cancellation: invoking it throws once the captured context's job is no
 * longer active.
 */
package com.ralravex.offlinetts.internal.obfuscated

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class CancelJobAction(
    private val coroutineContext: CoroutineContext
) : () -> Unit {
    override fun invoke() {
        coroutineContext.ensureActive()
    }
}
