/*
 * Lifecycle states of one download unit; OfflineDownloadUnitRecord starts in PENDING.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
enum class OfflineDownloadUnitStatus {
  PENDING,
  RUNNING,
  SUCCEEDED,
  FAILED,
}
