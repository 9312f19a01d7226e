/*
 * Starts the demo and reference downloads for one voice as two async jobs in the given scope. Both
 * jobs share the same downloader, tag and progress callback.
 */
package com.solviria.app.reader.tts.offline

import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Downloads the demo and reference files concurrently; each side of the pair holds that download's failure, if any.
private suspend fun OfflineVoiceAssetStore.ensureActiveVoiceAssetsResults(
  scope: CoroutineScope,
  downloader: IDownloader,
  downloadTag: String,
  voice: OfflineVoiceDownloadDTO,
  demo: File,
  onFileState: (kind: OfflineVoiceAssetKind, state: IDownloader.DownloadEvent) -> Unit,
  reference: File
): Pair<Exception?, Exception?> {
  // Both jobs are launched before either is awaited, so the two downloads overlap instead of
  // running one after the other.
  val demoTask = scope.async {
    val demoTaskAtomic = OfflineVoiceAssetStore.demoTask(
      this@ensureActiveVoiceAssetsResults, downloader, downloadTag, voice, demo, onFileState
    )
    demoTaskAtomic
  }
  val referenceTask = scope.async {
    OfflineVoiceAssetStore.referenceTask(this@ensureActiveVoiceAssetsResults,
      downloader,
      downloadTag,
      voice,
      reference,
      onFileState)
  }
  // Waits for demo first, but returns only after both jobs finish.
  return Pair(demoTask.await(), referenceTask.await())
}
