/*
 * Plugs a network-backed speech engine into the Readium TTS navigator by building RemoteTtsEngine
 * instances, preference editors and the conversions between preferences and Media3 playback
 * parameters. The injected defaults feed both the settings resolver given to each engine and the
 * preferences editor, so both fill missing values the same way. The user id, device id, host and
 * port providers and the optional speaker engine are passed through to each engine.
 */
package com.solviria.app.reader.tts.remotetts

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import org.readium.navigator.media.tts.TtsEngineProvider
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import provider.Provider

internal class RemoteTtsEngineProvider(
    private val context: Context,
    private val defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
    private val userId: String?,
    private val deviceId: String?,
    private val hostProvider: Provider<String>,
    private val portProvider: Provider<Int>,
    private val speakerEngine: SpeakerEngine? = null
) : TtsEngineProvider<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, TtsEngineError, AndroidTtsEngine.Voice> {
    override fun createEmptyPreferences(): AndroidTtsPreferences {
        return AndroidTtsPreferences()
    }

    /**
     * Uses the injected defaults for resolving settings, the same ones the preferences editor
     * uses.
     */
    override suspend fun createEngine(publication: Publication, initialPreferences: AndroidTtsPreferences): Try<RemoteTtsEngine, org.readium.r2.shared.util.Error> {
        // 创建设置解析器（支持偏好中的语言/音调/语速）
        val settingsResolver: RemoteTtsEngine.SettingsResolver =
            com.solviria.app.reader.tts.remotetts.TtsSettingsFactory(publication, defaults)
        // The result is always a success; an exception thrown by invoke is not caught here and
        // propagates to the caller.
        val engine = RemoteTtsEngine.invoke(
            context = context,
            initialPreference = initialPreferences,
            settingsResolver = settingsResolver,
            userId = userId,
            deviceId = deviceId,
            hostProvider = hostProvider,
            portProvider = portProvider,
            speakerEngine = speakerEngine
        )
        return Try.success(engine)
    }

    override fun createPreferencesEditor(publication: Publication, initialPreferences: AndroidTtsPreferences): AndroidTtsPreferencesEditor {
        return AndroidTtsPreferencesEditor(
            initialPreferences,
            publication.metadata,
            defaults = defaults
        )
    }

    /**
     * Speed and pitch map one-to-one, so a settings speed of 1.5 gives a playback speed of 1.5f.
     */
    override fun computePlaybackParameters(settings: AndroidTtsSettings): PlaybackParameters {
        //不进行缩放
        return PlaybackParameters(
            settings.speed.toFloat(),
            settings.pitch.toFloat()
        )
    }

    override fun mapEngineError(error: TtsEngineError): PlaybackException {
        // Every engine error maps to ERROR_CODE_UNSPECIFIED with only the error's class name in
        // the message, for example ending in DetailError; its cause and message are not carried
        // over.
        val errorCode = PlaybackException.ERROR_CODE_UNSPECIFIED;
        return PlaybackException(
            "RemoteTtsError TTS engine error: ${error.javaClass.simpleName}",
            null,
            errorCode
        );
    }

    override fun mapPlaybackParameters(
        previousPreferences: AndroidTtsPreferences,
        playbackParameters: PlaybackParameters
    ): AndroidTtsPreferences {
        // Inverse of computePlaybackParameters: only pitch and speed are replaced, and every other
        // field, such as language and voices, is kept from the previous preferences.
        return previousPreferences.copy(
            pitch = playbackParameters.pitch.toDouble(),
            speed = playbackParameters.speed.toDouble(),
        )
    }
}
