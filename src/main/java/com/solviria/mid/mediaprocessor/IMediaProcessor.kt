/*
 * Sets the contract for media backends: cut the start of a file into an audio file, and compute an
 * amplitude series, by default 100 points per second.
 */
package com.solviria.mid.mediaprocessor

import java.io.IOException

interface IMediaProcessor {
    @Throws(IOException::class)
    suspend fun trimFirstMinutesToAudio(
        inputPath: String,
        outputPath: String,
        minutes: Int = 3
    ): String
    
    suspend fun process(
        inputPath: String,
        samplesPerSecond: Int = 100,
    ): AmplitudaResult
}
