/*
 * Builds the offline TTS stores and the model installation manager once per process, all from the
 * application context.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context

/**
 * Process-wide offline TTS infrastructure; one instance is kept per application.
 */
internal class OfflineTtsServices private constructor(context: Context) {
  val downloadRunStore = OfflineTtsDownloadRunStore(context)
  val modelInstallationManager = OfflineModelInstallationManager(context)
  val voiceAssetStore = OfflineVoiceAssetStore(context)
  val voiceDownloadActionStore = OfflineVoiceDownloadActionStore(context)

  companion object {
    @Volatile
    private var instance: OfflineTtsServices? = null

    // The volatile read skips the lock once the instance exists, and the second check under the
    // lock keeps concurrent first calls from creating two instances.
    fun getOrCreate(context: Context): OfflineTtsServices {
      instance?.let { return it }
      synchronized(this) {
        instance?.let { return it }
        return OfflineTtsServices(context.applicationContext).also { instance = it }
      }
    }
  }
}
