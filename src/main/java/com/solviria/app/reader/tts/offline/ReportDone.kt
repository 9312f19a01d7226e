/*
 * Adapts OfflineTtsEngine.finishGeneration into a (Long) -> Unit callback that forwards each
 * argument.
 */
package com.solviria.app.reader.tts.offline

private class ReportDone(
    private val receiver: OfflineTtsEngine
) : (Long) -> Unit {
    override fun invoke(p1: Long) = receiver.finishGeneration(p1)
}
