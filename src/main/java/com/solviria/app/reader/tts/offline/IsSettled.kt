package com.solviria.app.reader.tts.offline

import com.solviria.app.core.handler.download.IDownloader

/**
 * Returns true for downloader states that stop waiting for progress updates.
 */
private val IDownloader.DownloadEvent.isSettled: Boolean
    get() = this is IDownloader.DownloadEvent.Completed || this is IDownloader.DownloadEvent.Failed
