/*
 * Pairs each audio chunk with the text range recorded just before it; onSegment must run before
 * every invoke, which wraps the samples in a SpeechSegment and returns the handler's answer as 1
 * or 0.
 */
package com.ralravex.offlinetts

import offlinetts.models.SpeechSegment

internal class NativeSegmentAudioCallback(
    private val textLength: Int,
    private val onAudio: (SpeechSegment) -> Boolean,
) : (FloatArray) -> Int {
    private var start = -1
    private var end = -1

    fun onSegment(textStart: Int, textEnd: Int) {
        require(textStart >= 0 && textEnd > textStart && textEnd <= textLength) {
            "Invalid offline segment range"
        }
        start = textStart
        end = textEnd
    }

    override fun invoke(samples: FloatArray): Int {
        check(start >= 0) { "Offline native runtime does not provide segment ranges" }
        val segment = SpeechSegment(samples = samples, textStart = start, textEnd = end)
        // Clearing the range makes a second invoke without a new onSegment fail.
        start = -1
        end = -1
        return if (onAudio(segment)) 1 else 0
    }
}
