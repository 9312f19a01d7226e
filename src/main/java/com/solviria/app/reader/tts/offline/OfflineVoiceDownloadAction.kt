/*
 * Immutable record of one download action for a voice version, with optional error text.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
data class OfflineVoiceDownloadAction(
  val voiceId: String,
  val version: String,
  val actionId: String,
  val status: OfflineVoiceDownloadActionStatus,
  val error: String? = null
)
