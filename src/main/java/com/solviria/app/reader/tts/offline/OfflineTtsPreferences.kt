/*
 * Declares the keys of the offline TTS preference store and hands out a DataStore for the
 * preferences file in the offline storage directory. Jetpack DataStore allows only one active
 * instance per file, so each instance is cached and reused.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal val catalogKey = stringPreferencesKey("offline_tts_catalog")
internal val modelInstallationKey = stringPreferencesKey("offline_tts_model_installation")
internal val voiceAssetsKey = stringPreferencesKey("offline_tts_voice_assets")
internal val downloadRunKey = stringPreferencesKey("offline_tts_download_run")
internal val voiceDownloadActionsKey = stringPreferencesKey("offline_tts_voice_download_actions")
internal val modelUpdateActionKey = stringPreferencesKey("offline_tts_model_update_action")
internal val guideShownKey = booleanPreferencesKey("offline_tts_guide_shown_v1")
internal val trialAcknowledgedModelsKey = stringSetPreferencesKey("offline_tts_trial_acknowledged_models")
private val lock = Any()
/**
 * The cache is keyed by the resolved file, so a different storage directory gets its own store.
 * Reads and writes go through the lock.
 */
private val dataStores = mutableMapOf<File, DataStore<Preferences>>()

internal fun Context.offlineTtsPreference(): DataStore<Preferences> =
  synchronized(lock) {
    val directory = OfflineTtsStorage.getStorageDir(applicationContext)
    val file = File(directory, "offline_tts.preferences_pb")
    // Each new store runs on its own IO scope, and a SupervisorJob keeps one failed child from
    // cancelling the scope.
    dataStores.getOrPut(file) {
      PreferenceDataStoreFactory.create(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        produceFile = { file },
      )
    }
  }
