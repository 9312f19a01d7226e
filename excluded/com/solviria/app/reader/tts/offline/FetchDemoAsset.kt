package com.solviria.app.reader.tts.offline

import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import java.io.File

/**
 * Downloads the demo audio asset.
 */
private suspend fun OfflineVoiceAssetStore.fetchDemoAsset(
    downloader: IDownloader,
    downloadTag: String,
    voice: OfflineVoiceDownloadDTO,
    demo: File,
    onFileState: ((OfflineVoiceAssetKind, IDownloader.DownloadEvent) -> Unit)?,
) = downloadAndValidate(downloader, downloadTag, voice, OfflineVoiceAssetKind.DEMO, demo, onFileState)
