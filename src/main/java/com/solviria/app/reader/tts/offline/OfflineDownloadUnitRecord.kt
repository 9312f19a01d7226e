/*
 * Progress of one download unit; with every default, a record reads as pending, zero of zero
 * bytes, no stage and no error.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
data class OfflineDownloadUnitRecord(
  val status: OfflineDownloadUnitStatus = OfflineDownloadUnitStatus.PENDING,
  val stage: String? = null,
  val receivedBytes: Long = 0,
  val totalBytes: Long = 0,
  val fractionCompleted: Double = 0.0,
  val error: String? = null,
)
