/*
 * Holds offline TTS settings, with defaults of 3 threads, 3 steps and guidance 4.0. The
 * constructor throws IllegalArgumentException when numSteps or guidanceScale falls outside 1..8,
 * and OfflineTtsConfigStore.load catches it.
 */
package com.solviria.app.reader.tts.offline

import offlinetts.models.SpeechSynthesisRuntimeOptions

data class OfflineTtsConfiguration(
    val runtimeOptions: SpeechSynthesisRuntimeOptions = SpeechSynthesisRuntimeOptions(
        numThreads = 3,
        enableMemoryPattern = false,
        enablePerformanceLogs = false,
    ),
    val numSteps: Int = 3,
    val guidanceScale: Float = 4.0f,
) {
    init {
        require(numSteps in 1..8) { "numSteps must be in 1..8" }
        require(guidanceScale.isFinite() && guidanceScale in 1f..8f) { "guidanceScale must be finite and in 1..8" }
    }
}
