package synthesis

import android.content.Context
import com.zenvivo.customSynthesize.library.config.ChunkConfig
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import speech.synthesis.SynthesizeState
import tts.LogSink
import tts.TtsLog

/**
 * Entry of the speech SDK: who speaks (app, user, device), which player plays the audio, and
 * where the SDK logs. The host and port of the speech gateway are set on [ChunkConfig].
 */
object SynthesizeSdk {
    var appId: String = ""
        private set
    var deviceId: String? = null
        private set
    var speakerEngine: SpeakerEngine? = null
        private set

    fun setLogSink(sink: LogSink?) = TtsLog.setSink(sink)

    fun init(
        context: Context,
        appId: String,
        appSecret: String,
        userId: String?,
        deviceId: String?,
        speakerEngine: SpeakerEngine?,
    ) {
        SynthesizeState.appContext = context.applicationContext
        this.appId = appId
        this.deviceId = deviceId
        this.speakerEngine = speakerEngine
        ChunkConfig.getInstance().setUserId(userId)
    }

    fun setEnableDebug(enabled: Boolean) {
        ChunkConfig.getInstance().setDebugEnabled(enabled)
        TtsLog.setEnabled(enabled)
    }

    fun setEnableFileLog(enabled: Boolean) = ChunkConfig.getInstance().setLogEnabled(enabled)
}
