package com.solviria.app.reader.tts.offline

import com.solviria.app.core.handler.download.IDownloader
import java.io.File

/**
 * Returns true when [state] points at [target] (compared by canonical path)
 * and the file passes validation.
 */
private fun isDownloadedAndValid(
    state: IDownloader.DownloadEvent,
    target: File,
    store: OfflineVoiceAssetStore,
): Boolean {
    // The cast throws ClassCastException for any state other than Completed, so callers must check
    // the state first.
    val completed = state as IDownloader.DownloadEvent.Completed
    return File(completed.filePath).canonicalFile == target.canonicalFile && store.isValidAsset(target)
}
