/*
 * Pairs a non-empty text character range with the non-empty audio frame range that speaks it.
 */
package com.solviria.app.reader.tts.offline

data class OfflineTtsSegment(
    val textStart: Int,
    val textEnd: Int,
    val frameStart: Long,
    val frameEnd: Long,
) {
    init {
        require(textStart >= 0 && textEnd > textStart)
        require(frameStart >= 0L && frameEnd > frameStart)
    }
}
