/*
 * Pairs a fetched offline model entry, null when absent, with its fetch time in milliseconds;
 * @Keep shields it from code shrinking.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO

@Keep
data class OfflineCatalogSnapshot(
  val fetchedAtMillis: Long,
  val model: OfflineModelDownloadDTO? = null,
)
