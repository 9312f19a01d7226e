// Stand-in for sherpa-onnx's offline TTS API (com.k2fsa.sherpa.onnx), which no registry serves.
// Only the members the project calls, written from its callers. The native engine is not here:
// building the engine works, but it has no sample rate and generation fails plainly.
package com.k2fsa.sherpa.onnx

data class OfflineTtsZipVoiceModelConfig(
    var tokens: String = "",
    var encoder: String = "",
    var decoder: String = "",
    var vocoder: String = "",
    var dataDir: String = "",
    var lexicon: String = "",
    var guidanceScale: Float = 1.0f,
)

data class OfflineTtsModelConfig(
    var zipVoice: OfflineTtsZipVoiceModelConfig = OfflineTtsZipVoiceModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
)

data class OfflineTtsConfig(
    var model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
    var ruleFsts: String = "",
    var maxNumSentences: Int = 1,
    var silenceScale: Float = 0.2f,
)

class GenerationConfig(
    var speed: Float = 1.0f,
    var referenceAudio: FloatArray = FloatArray(0),
    var referenceSampleRate: Int = 0,
    var referenceText: String = "",
    var numSteps: Int = 1,
    var extra: Map<String, String> = emptyMap(),
)

class GeneratedAudio(
    val samples: FloatArray,
    val sampleRate: Int,
)

class OfflineTts(
    val config: OfflineTtsConfig,
) {
    private var released = false

    /** No model is loaded by this stand-in, so there is no sample rate. */
    fun sampleRate(): Int = 0

    /** The native engine is not available: no audio is produced and the call fails. */
    fun generateWithConfigAndCallback(
        text: String,
        config: GenerationConfig,
        callback: (FloatArray) -> Int,
    ): GeneratedAudio {
        check(!released) { "OfflineTts has been released" }
        throw UnsupportedOperationException("sherpa-onnx native engine is not available in this build")
    }

    fun release() {
        released = true
    }
}
