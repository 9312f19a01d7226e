/*
 * Collects the audio files that the chunk session proxy lists for a destination directory and byte
 * cap, and returns them as File objects.
 */
package com.solviria.app.reader.tts.chunk

import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import java.io.File

object ChunkFeedbackAudioCollector {
    /**
     * 复制反馈音频到目标目录。
     */
    fun copyPlayedAudioForFeedback(
        destinationDir: File,
        maxBytes: Long,
    ): List<File> = ChunkSessionProxy.listAudioFiles(destinationDir.absolutePath, maxBytes)
        .map(::File)
}
