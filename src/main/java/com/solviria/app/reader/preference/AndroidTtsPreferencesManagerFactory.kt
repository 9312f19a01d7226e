package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesSerializer
import org.readium.navigator.media.tts.android.AndroidTtsPublicationPreferencesFilter
import org.readium.navigator.media.tts.android.AndroidTtsSharedPreferencesFilter

/** Stores the read-aloud (Android TTS) preferences: shared ones for every book, the rest per book. */
class AndroidTtsPreferencesManagerFactory(
    dataStore: DataStore<Preferences>,
) : PreferencesManagerFactory<AndroidTtsPreferences>(
    dataStore = dataStore,
    type = AndroidTtsPreferences::class,
    preferencesEditor = AndroidTtsSharedPreferencesFilter,
    preferencesFilter = AndroidTtsPublicationPreferencesFilter,
    serializer = AndroidTtsPreferencesSerializer(),
    defaultPreferences = AndroidTtsPreferences(),
)
