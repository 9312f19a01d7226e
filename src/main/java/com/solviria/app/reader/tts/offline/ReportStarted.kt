/*
 * Adapts OfflineTtsEngine.reportStart into a (Long) -> Unit callback that forwards each argument.
 */
package com.solviria.app.reader.tts.offline

private class ReportStarted(
    private val receiver: OfflineTtsEngine
) : (Long) -> Unit {
    override fun invoke(p1: Long) = receiver.reportStart(p1)
}
