/*
 * Adapts OfflineTtsEngine.reportError into a (Long, Throwable) callback that passes both arguments
 * through unchanged.
 */
package com.solviria.app.reader.tts.offline

private class ReportPlaybackFailure(
    private val receiver: OfflineTtsEngine
) : (Long, Throwable) -> Unit {
    override fun invoke(p1: Long, p2: Throwable) = receiver.reportError(p1, p2)
}
