/*
 * Lets an audio sink be finalized using the recording's configuration.
 */
package app.audio.recorder

/**
 * 音频写入接口
 */
interface AudioWriter {
    fun stop(config: AudioRecorderConfig)
}
