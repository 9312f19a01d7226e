/*
 * Adapts OfflineTtsEngine.reportProgress into a (Long, Long) callback that passes both arguments
 * through.
 */
package com.solviria.app.reader.tts.offline

private class ReportProgress(
    private val receiver: OfflineTtsEngine
) : (Long, Long) -> Unit {
    override fun invoke(p1: Long, p2: Long) = receiver.reportProgress(p1, p2)
}
