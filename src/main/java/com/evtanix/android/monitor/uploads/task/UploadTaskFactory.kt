/*
 * Chooses the upload task for a cache: a MonitorMappedLogCache goes to MappedUploadTask and any
 * other LogCache to FileUploadTask, both with the same md5, client, callback and retry config.
 */
package com.evtanix.android.monitor.uploads.task

import app.upload.MonitorUploader
import com.evtanix.android.monitor.uploads.buffer.message.MonitorMappedLogCache
import app.logging.zip.LogCache

object UploadTaskFactory {

    fun create(
        cache: LogCache,
        userMd5: String,
        client: MonitorUploader,
        callback: UploadCallback<LogCache>,
        config: UploadTaskConfig
    ): Runnable {
        return if (cache is MonitorMappedLogCache) {
            MappedUploadTask(cache, userMd5, client, callback, config)
        } else {
            FileUploadTask(cache, userMd5, client, callback, config)
        }
    }
}
