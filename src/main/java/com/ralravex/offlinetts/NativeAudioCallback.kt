/*
 * Turns the Boolean audio handler's answer into 1 or 0.
 */
package com.ralravex.offlinetts

internal class NativeAudioCallback(
    private val onAudio: (FloatArray) -> Boolean,
) : (FloatArray) -> Int {
    override fun invoke(samples: FloatArray): Int = if (onAudio(samples)) 1 else 0
}
