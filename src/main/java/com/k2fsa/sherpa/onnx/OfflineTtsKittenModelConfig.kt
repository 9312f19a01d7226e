/*
 * Mutable settings: four strings defaulting to empty and a length scale of 1.
 */
package com.k2fsa.sherpa.onnx

data class OfflineTtsKittenModelConfig(
    var model: String = "",
    var voices: String = "",
    var tokens: String = "",
    var dataDir: String = "",
    var lengthScale: Float = 1.0f,
)
