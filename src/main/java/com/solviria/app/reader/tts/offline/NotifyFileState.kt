package com.solviria.app.reader.tts.offline

import com.solviria.app.core.handler.download.IDownloader

/**
 * Forwards downloader states into the optional file-state reporter.
 *
 * Only progress, idle and cancellation states are forwarded.
 */
private fun notifyFileState(
    kind: OfflineVoiceAssetKind,
    state: IDownloader.DownloadEvent,
    onFileState: ((OfflineVoiceAssetKind, IDownloader.DownloadEvent) -> Unit)?,
) {
    // Completed and Failed are never forwarded; they settle the wait and are reported through the
    // validation result instead.
    if (state is IDownloader.DownloadEvent.Progress || state is IDownloader.DownloadEvent.Idle || state is IDownloader.DownloadEvent.Cancelled) {
        onFileState?.invoke(kind, state)
    }
}
