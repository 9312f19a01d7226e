package com.solviria.app.reader.tts

import app.log.ReaderLogger
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.r2.shared.util.Language
import preferences.PdfEditorState
import preferences.PreferenceBinder
import preferences.PreferenceEntry
import preferences.PreferenceValue

class LocalTtsPreferencesEditor(
    private val androidTtsPreferenceEditor: AndroidTtsPreferencesEditor,
    private val availableVoices: Set<AndroidTtsEngine.Voice>
) : PdfEditorState<AndroidTtsPreferences> {

    override fun preferences(): AndroidTtsPreferences =
        androidTtsPreferenceEditor.a()

    private val language: PreferenceValue<Language?> =
        androidTtsPreferenceEditor.x()

    private val rate: PreferenceEntry<Double> =
        androidTtsPreferenceEditor.y()

    val pitch: PreferenceEntry<Double> = androidTtsPreferenceEditor.A()

    val voice: PreferenceValue<AndroidTtsEngine.Voice.a_2?>

    init {

        // 当前语言
        val currentLanguage = language.value?.g()
        ReaderLogger.debug("LocalTtsPreferencesEditor", "currentLanguage:$currentLanguage")
        voice = PreferenceBinder.bind(
            androidTtsPreferenceEditor.B(),
            decode = { voiceFromPreferences ->
                val currentValue = currentLanguage?.let { voiceFromPreferences[it] }?.g()
                currentValue?.let {
                    AndroidTtsEngine.Voice.a_2.a(it)
                }
            },
            encode = { v ->
                val voiceMap = androidTtsPreferenceEditor.B().value ?: emptyMap()
                currentLanguage?.let { voiceMap.withEntry(it, v) } ?: voiceMap
            }
        )
    }

    private fun <K, V> Map<K, V>.withEntry(
        key: K,
        value: V?
    ): Map<K, V> {
        // A new map is built so the stored map is never mutated; a null value removes the key
        // rather than storing null.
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
