/*
 * Checks ReaderPreference against the raw DataStore. With an empty store, a read of the custom
 * background color leaves defaults stored for the color modes and voices. With older values
 * seeded, the same read migrates them: it drops voice ids that are not in the old list, replaces
 * unknown theme ids with Light, and records migration version 3. Once that version is stored,
 * later reads leave values as they are.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.model.ReaderTheme
import com.solviria.app.core.base.app.BaseApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reader appearance preferences: the defaults and the one-time migration of older stored values. */
@RunWith(RobolectricTestRunner::class)
class ReaderPreferenceMigrationTest {

    /**
     * A getter, so each use goes back to the app instance's current store.
     */
    private val store get() = BaseApp.getInstance().readerPreference
    private val selectedVoices = stringSetPreferencesKey("tts_selected_voice_ids")
    private val lastVoice = stringPreferencesKey("tts_last_voice_id")
    private val colorModes = stringSetPreferencesKey("selected_color_modes")

    @Test
    fun withNothingStoredTheDefaultsApply() = runBlocking {
        store.edit { it.clear() }
        // Read right after the store was cleared, so it can only return the default.
        assertEquals(-1647122, ReaderPreference.getCustomBackgroundColor(false))
        assertEquals(false, ReaderPreference.isCustomBackgroundColorActive(true))
        // Although only the color getters ran after the clear, the store now holds the mode and
        // voice defaults checked below.
        val prefs = store.data.first()
        assertEquals(setOf(ReaderTheme.Light.id), prefs[colorModes])
        assertEquals(setOf("zh-voice-default"), prefs[selectedVoices])
        assertEquals("zh-voice-default", prefs[lastVoice])
    }

    @Test
    fun olderValuesAreMigratedOnceAndKeptValid() = runBlocking {
        store.edit {
            it.clear()
            // With a single stored color, both the true and false reads below return it.
            it[customBackgroundColor] = 0x123456
            // The older JSON-array voice list the migration reads from.
            it[stringPreferencesKey("tts_voice_id")] = """["v1","v2"]"""
            it[selectedVoices] = setOf("gone", "v2")
            it[lastVoice] = "gone"
            it[colorModes] = setOf("no-such-theme")
        }
        assertEquals(0x123456, ReaderPreference.getCustomBackgroundColor(true))
        assertEquals(0x123456, ReaderPreference.getCustomBackgroundColor(false))
        val prefs = store.data.first()
        // "gone" is not in the older list ["v1","v2"] and is dropped, so only "v2" remains.
        assertEquals(setOf("v2"), prefs[selectedVoices])
        // The last voice "gone" is no longer valid and becomes the remaining "v2".
        assertEquals("v2", prefs[lastVoice])
        // An unknown theme id is replaced by the Light default.
        assertEquals(setOf(ReaderTheme.Light.id), prefs[colorModes])
        assertEquals(3, prefs[intPreferencesKey("reader_appearance_migration_version")])
        // Once done, the migration leaves later values alone.
        store.edit { it[lastVoice] = "gone" }
        // Triggers a read after the version is stored; the invalid value written just before must
        // survive it.
        ReaderPreference.getCustomBackgroundColor(false)
        assertEquals("gone", store.data.first()[lastVoice])
    }
}
