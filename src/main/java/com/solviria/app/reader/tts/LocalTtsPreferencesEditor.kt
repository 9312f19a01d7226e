/*
 * Wraps an Android TTS preferences editor, passing preferences, clearing, speed and pitch straight
 * through, and adds a voice preference bound to one language. That language is the effective value
 * read once at construction, so later language changes don't retarget the voice. Reads look that
 * language up in the per-language voice map; writes replace only its entry and store the whole map
 * back.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.r2.shared.util.Language
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.PreferenceDelegate
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.navigator.preferences.Preference

class LocalTtsPreferencesEditor(
    private val androidTtsPreferenceEditor: AndroidTtsPreferencesEditor,
    private val availableVoices: Set<AndroidTtsEngine.Voice>
) : PreferencesEditor<AndroidTtsPreferences> {

    override val preferences: AndroidTtsPreferences
        get() = androidTtsPreferenceEditor.preferences

    override fun clear() = androidTtsPreferenceEditor.clear()

    private val language: Preference<Language?> =
        androidTtsPreferenceEditor.language

    val speed: RangePreference<Double> =
        androidTtsPreferenceEditor.speed

    val pitch: RangePreference<Double> = androidTtsPreferenceEditor.pitch

    val voice: Preference<AndroidTtsEngine.Voice.Id?>

    init {

        // 当前语言
        val currentLanguage = language.effectiveValue
        ReaderLogger.debug("LocalTtsPreferencesEditor", "currentLanguage:$currentLanguage")
        val voices = androidTtsPreferenceEditor.voices
        // Yields null when no language is known or the map holds no voice for it.
        val decode = { voiceFromPreferences: Map<Language, AndroidTtsEngine.Voice.Id>? ->
            val currentValue = currentLanguage?.let { voiceFromPreferences?.get(it) }?.value
            currentValue?.let {
                AndroidTtsEngine.Voice.Id(it)
            }
        }
        // With no current language, the stored map (or an empty one) is written back without the
        // new voice.
        val encode = { v: AndroidTtsEngine.Voice.Id? ->
            val voiceMap = voices.value ?: emptyMap()
            currentLanguage?.let { voiceMap.withEntry(it, v) } ?: voiceMap
        }
        // Effectiveness follows the whole voice map, so the voice counts as effective even when
        // the map lacks the current language.
        voice = PreferenceDelegate({ decode(voices.value) }, { decode(voices.effectiveValue) }, { voices.isEffective }, { v -> voices.set(encode(v)) })
    }

    /**
     * A null value removes the key, so {en→a, fr→b}.withEntry(en, null) gives {fr→b}.
     */
    private fun <K, V> Map<K, V>.withEntry(
        key: K,
        value: V?
    ): Map<K, V> {
        return buildMap {
            putAll(this@withEntry)
            if (value == null) {
                remove(key)
            } else {
                put(key, value)
            }
        }
    }
    companion object
}
