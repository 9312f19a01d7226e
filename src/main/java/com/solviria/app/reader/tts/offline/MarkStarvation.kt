/*
 * Adapts OfflineTtsPerformance.markStarvation into a (Boolean) -> Unit callback that forwards each
 * call.
 */
package com.solviria.app.reader.tts.offline

private class MarkStarvation(
    private val receiver: OfflineTtsPerformance
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = receiver.markStarvation(p1)
}
