/*
 * The four states a voice download action can report.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
enum class OfflineVoiceDownloadActionStatus {
  RUNNING, SUCCEEDED, FAILED, INTERRUPTED
}
