/*
 * Packages the engine's valid check and its fixed arguments as a no-argument predicate.
 */
package com.solviria.app.reader.tts.offline

import kotlin.coroutines.CoroutineContext

private class CanDelivery(
    private val engine: OfflineTtsEngine,
    private val synthesisContext: CoroutineContext,
    private val entry: OfflineTtsPrefetchQueue.Entry,
    private val generation: Long
) : () -> Boolean {
    /**
     * Calls engine.valid afresh on every invocation and caches nothing.
     */
    override fun invoke(): Boolean = engine.valid(synthesisContext, entry, generation)
}
