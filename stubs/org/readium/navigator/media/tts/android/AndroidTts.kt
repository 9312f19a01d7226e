// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the Android TTS engine (hands on to android.speech.tts.TextToSpeech) with its preferences, settings, defaults and editor.
package org.readium.navigator.media.tts.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import org.readium.navigator.media.tts.TtsEngine
import org.readium.r2.navigator.preferences.DoubleRangePreference
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferenceDelegate
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.util.Language

/** User preferences of Android TTS; null means unset. */
@Serializable
public data class AndroidTtsPreferences(
    val language: Language? = null,
    val pitch: Double? = null,
    val speed: Double? = null,
    val voices: Map<Language, AndroidTtsEngine.Voice.Id>? = null,
) : TtsEngine.Preferences<AndroidTtsPreferences> {
    override operator fun plus(other: AndroidTtsPreferences): AndroidTtsPreferences = AndroidTtsPreferences(
        language = other.language ?: language,
        pitch = other.pitch ?: pitch,
        speed = other.speed ?: speed,
        voices = other.voices ?: voices,
    )
}

/** Settings in force: language (and whether it overrides the content's), pitch, speed, voice per language. */
public data class AndroidTtsSettings(
    override val language: Language,
    val overrideContentLanguage: Boolean,
    val pitch: Double,
    val speed: Double,
    val voices: Map<Language, AndroidTtsEngine.Voice.Id>,
) : TtsEngine.Settings {
    override val isEnabled: Boolean get() = true
}

/** Defaults used for unset preferences. */
public data class AndroidTtsDefaults(
    val language: Language? = null,
    val pitch: Double? = null,
    val speed: Double? = null,
)

/** Edits Android TTS preferences; each property writes into [preferences]. */
public class AndroidTtsPreferencesEditor(
    initialPreferences: AndroidTtsPreferences,
    private val publicationMetadata: Metadata,
    private val defaults: AndroidTtsDefaults = AndroidTtsDefaults(),
) : PreferencesEditor<AndroidTtsPreferences> {

    override var preferences: AndroidTtsPreferences = initialPreferences
        private set

    override fun clear() { preferences = AndroidTtsPreferences() }

    private val effectiveLanguage: Language?
        get() = preferences.language ?: publicationMetadata.language ?: defaults.language

    public val language: Preference<Language?> = PreferenceDelegate({ preferences.language }, { effectiveLanguage }, { true }, { preferences = preferences.copy(language = it) })
    public val pitch: RangePreference<Double> = DoubleRangePreference({ preferences.pitch }, { preferences.pitch ?: defaults.pitch ?: 1.0 }, { true },
        { preferences = preferences.copy(pitch = it) }, 0.1..4.0, 0.1) { "${(it * 100).toInt()}%" }
    public val speed: RangePreference<Double> = DoubleRangePreference({ preferences.speed }, { preferences.speed ?: defaults.speed ?: 1.0 }, { true },
        { preferences = preferences.copy(speed = it) }, 0.1..4.0, 0.1) { "${(it * 100).toInt()}%" }
    public val voices: Preference<Map<Language, AndroidTtsEngine.Voice.Id>> = PreferenceDelegate({ preferences.voices }, { preferences.voices.orEmpty() }, { true },
        { preferences = preferences.copy(voices = it) })
}

/** Speaks with the device's [TextToSpeech] service. */
public class AndroidTtsEngine private constructor(
    private val context: Context,
    private val tts: TextToSpeech,
    private val settingsResolver: (AndroidTtsPreferences) -> AndroidTtsSettings,
    initialPreferences: AndroidTtsPreferences,
) : TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice> {

    /** A voice of the TTS service. */
    @Serializable
    public data class Voice(
        val id: Id,
        val language: Language,
        val quality: Quality = Quality.Normal,
        val requiresNetwork: Boolean = false,
    ) {
        @JvmInline
        @Serializable
        public value class Id(public val value: String)

        public enum class Quality { Lowest, Low, Normal, High, Highest }
    }

    /** Errors reported by the TTS service (android.speech.tts.TextToSpeech.ERROR_*). */
    public sealed class Error(override val message: String, override val cause: org.readium.r2.shared.util.Error? = null) : TtsEngine.Error {
        public data object Unknown : Error("An unknown error occurred.")
        public data object InvalidRequest : Error("Invalid request.")
        public data object Network : Error("A network error occurred.")
        public data object NetworkTimeout : Error("The network timed out.")
        public data object NotInstalledYet : Error("The voice is not installed yet.")
        public data object Output : Error("An audio output error occurred.")
        public data object Service : Error("The TTS service failed.")
        public data object Synthesis : Error("The synthesis failed.")
        /** The language is not supported or its data is missing. */
        public data class LanguageMissingData(val language: Language) : Error("Language data is missing for ${language.code}.")

        internal companion object {
            fun fromCode(code: Int): Error = when (code) {
                TextToSpeech.ERROR_INVALID_REQUEST -> InvalidRequest
                TextToSpeech.ERROR_NETWORK -> Network
                TextToSpeech.ERROR_NETWORK_TIMEOUT -> NetworkTimeout
                TextToSpeech.ERROR_NOT_INSTALLED_YET -> NotInstalledYet
                TextToSpeech.ERROR_OUTPUT -> Output
                TextToSpeech.ERROR_SERVICE -> Service
                TextToSpeech.ERROR_SYNTHESIS -> Synthesis
                else -> Unknown
            }
        }
    }

    public companion object {
        /** Starts the TTS service; null when it can't be initialized. */
        public suspend operator fun invoke(
            context: Context,
            settingsResolver: (AndroidTtsPreferences) -> AndroidTtsSettings,
            initialPreferences: AndroidTtsPreferences = AndroidTtsPreferences(),
        ): AndroidTtsEngine? {
            val ready = CompletableDeferred<Boolean>()
            val tts = TextToSpeech(context.applicationContext) { status -> ready.complete(status == TextToSpeech.SUCCESS) }
            if (!ready.await()) { tts.shutdown(); return null }
            return AndroidTtsEngine(context, tts, settingsResolver, initialPreferences)
        }

        /** Opens the system screen to install TTS voice data. */
        public fun requestInstallVoice(context: Context) {
            val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { context.startActivity(intent) } catch (_: ActivityNotFoundException) {}
        }
    }

    private val settingsState = MutableStateFlow(settingsResolver(initialPreferences))
    override val settings: StateFlow<AndroidTtsSettings> get() = settingsState.asStateFlow()

    override fun submitPreferences(preferences: AndroidTtsPreferences) { settingsState.value = settingsResolver(preferences) }

    override val voices: Set<Voice>
        get() = tts.voices.orEmpty().map {
            // In this stub only High and Normal come out: QUALITY_HIGH and QUALITY_VERY_HIGH both
            // give High, and every lower platform quality gives Normal. Readium instead gives each
            // of the five platform qualities its own Quality value, from Lowest to Highest.
            Voice(Voice.Id(it.name), Language(it.locale), if (it.quality >= android.speech.tts.Voice.QUALITY_HIGH) Voice.Quality.High else Voice.Quality.Normal, it.isNetworkConnectionRequired)
        }.toSet()

    private val listeners = mutableListOf<TtsEngine.Listener<Error>>()

    override fun addListener(listener: TtsEngine.Listener<Error>) {
        listeners.add(listener)
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) { listeners.forEach { it.onStart(TtsEngine.RequestId(utteranceId)) } }
            override fun onDone(utteranceId: String) { listeners.forEach { it.onDone(TtsEngine.RequestId(utteranceId)) } }
            override fun onStop(utteranceId: String, interrupted: Boolean) { listeners.forEach { it.onStop(TtsEngine.RequestId(utteranceId)) } }
            override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) {
                listeners.forEach { it.onRange(TtsEngine.RequestId(utteranceId), start until end) }
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) { onError(utteranceId, TextToSpeech.ERROR) }
            override fun onError(utteranceId: String, errorCode: Int) {
                listeners.forEach { it.onError(TtsEngine.RequestId(utteranceId), Error.fromCode(errorCode)) }
            }
        })
    }

    private fun apply(language: Language?) {
        val s = settingsState.value
        val lang = if (s.overrideContentLanguage) s.language else language ?: s.language
        tts.setPitch(s.pitch.toFloat())
        tts.setSpeechRate(s.speed.toFloat())
        val voiceId = s.voices[lang] ?: s.voices[lang.removeRegion()]
        val voice = voiceId?.let { id -> tts.voices?.firstOrNull { it.name == id.value } }
        if (voice != null) tts.voice = voice else tts.language = lang.locale
    }

    override fun speak(id: String, utterance: String) {
        apply(null)
        tts.speak(utterance, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    override fun enqueue(requestId: TtsEngine.RequestId, text: String, language: Language?, isForward: Boolean) {
        apply(language)
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, requestId.value)
    }

    override fun stop() { tts.stop() }

    override fun close() { tts.stop(); tts.shutdown() }
}
