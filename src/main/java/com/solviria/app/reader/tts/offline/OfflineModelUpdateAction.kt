/*
 * One update action for a model version, with optional progress percent and error text.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
data class OfflineModelUpdateAction(
  val actionId: String,
  val modelId: String,
  val version: String,
  val status: OfflineModelUpdateStatus,
  val progressPercent: Int? = null,
  val error: String? = null,
)
