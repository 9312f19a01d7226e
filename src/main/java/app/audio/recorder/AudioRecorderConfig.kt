package app.audio.recorder

import android.media.AudioFormat

/**
 * AudioRecorder 配置类
 */
data class AudioRecorderConfig(
    val sampleRate: Int            = 24000,
    val audioFormat: Int           = AudioFormat.ENCODING_PCM_16BIT,
    val channelConfig: Int         = AudioFormat.CHANNEL_IN_MONO
)
