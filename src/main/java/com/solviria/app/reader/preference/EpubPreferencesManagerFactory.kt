package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubPreferencesSerializer
import org.readium.r2.navigator.epub.EpubPublicationPreferencesFilter
import org.readium.r2.navigator.epub.EpubSharedPreferencesFilter

/** Stores the EPUB navigator's preferences: shared ones for every book, the rest per book. */
class EpubPreferencesManagerFactory(
    dataStore: DataStore<Preferences>,
) : PreferencesManagerFactory<EpubPreferences>(
    dataStore = dataStore,
    type = EpubPreferences::class,
    preferencesEditor = EpubSharedPreferencesFilter,
    preferencesFilter = EpubPublicationPreferencesFilter,
    serializer = EpubPreferencesSerializer(),
    defaultPreferences = EpubPreferences(),
)
