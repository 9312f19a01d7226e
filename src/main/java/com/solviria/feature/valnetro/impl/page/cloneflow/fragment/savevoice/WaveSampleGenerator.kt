/*
 * Builds waveform data for one downloaded audio file and stores it in the view model's amplitude
 * map under the remote url, not the local path. The media processor reads the file, and its output
 * is converted with toPercentages(-60f).
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import app.log.ReaderLogger
import com.solviria.mid.mediaprocessor.MediaProcessorFactory
import kotlinx.coroutines.flow.update

class WaveSampleGenerator(
    private val path: String,
    private val model: SaveCloneVoiceViewModel,
    private val remoteUrl: String
) {
    suspend fun run() {
        // 生成波形采样
        try {
            val mediaProcessor = MediaProcessorFactory.getProcessor()
            val result = mediaProcessor.process(
                inputPath = path
            )
            val channel0 = result.toPercentages(-60f).toList()
            ReaderLogger.debug(
                model.javaClass.simpleName,
                "generateWaveSample: waveformDataList=$channel0"
            )
            // 更新到 StateFlow
            model.demoAudioAmplitudes.update { map ->
                map.toMutableMap().apply {
                    this[remoteUrl] = channel0
                }
            }
        } catch (e: Exception) {
            ReaderLogger.error(
                model.javaClass.simpleName,
                "generateWaveSample: failed exception=${e.message}"
            )
        }
    }
}
