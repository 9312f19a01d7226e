/*
 * Packs a voice id, playing flag and speed into a Triple, unchanged.
 */
package com.solviria.app.reader.widget.voice

class TripleCombiner {
    suspend operator fun invoke(voiceId: String?, playing: Boolean, speed: Float): Triple<String?, Boolean, Float> {
        return Triple(voiceId, playing, speed)
    }
}
