/*
 * Reports offline voices as disabled and never downloaded. The enable setter ignores its value,
 * refreshCatalog returns the snapshot it was given, and downloadVoice returns false without
 * touching the target file.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import java.io.File

object OfflineVoiceManager {

    fun isOfflineEnabled(context: Context): Boolean = false

    fun setOfflineEnabled(context: Context, enabled: Boolean) = Unit

    fun isVoiceDownloaded(voiceId: String): Boolean = false

    suspend fun refreshCatalog(context: Context, snapshot: OfflineCatalogSnapshot): OfflineCatalogSnapshot = snapshot

    suspend fun downloadVoice(context: Context, voice: OfflineVoiceDownloadDTO, target: File): Boolean = false
}
