package app.audio.recorder

import com.solviria.feature.valnetro.impl.data.datasource.local.recorder.AudioRecorderException

interface AudioRecorderApi {
    val isRecording: Boolean
    /**
     * The rate the last started recording runs at, which may be a fallback rather than the config's.
     */
    val sampleRate: Int
    /**
     * Thrown when no AudioRecord can be initialized or hardware recording fails to start.
     */
    @Throws(AudioRecorderException::class)
    fun startRecording(config: AudioRecorderConfig)
    fun stopRecording()
    /**
     * The callback receives a fresh copy per read, sized to the bytes actually read.
     */
    fun setOnAudioData(onAudioData: (ByteArray) -> Unit)
    fun setOnLevel(onLevel: (Float) -> Unit)
}
