/*
 * Uploads a LogCache of file-backed log messages as one JSON array, and deletes the cache through
 * deleteLog once the upload succeeds.
 */
package com.evtanix.android.monitor.uploads.task

import app.upload.MonitorUploader
import com.evtanix.android.monitor.uploads.buffer.message.MonitorFileLogMessage
import app.logging.zip.LogCache
import org.json.JSONArray
import com.evtanix.android.monitor.utils.MonitorLog

class FileUploadTask(
    private val log: LogCache,
    private val md5: String,
    client: MonitorUploader,
    callback: UploadCallback<LogCache>,
    config: UploadTaskConfig
) : UploadTask(client, config, callback, log) {

    /**
     * Built once and reused by getSize, getPayload and every retry. It scans at most the first 60
     * entries and skips any that are not MonitorFileLogMessage, so a cache of 100 entries with 10
     * other messages among its first 60 yields 50.
     */
    private val contents: JSONArray by lazy {
        val logBody = JSONArray()
        val items = log.logs
        val size = items?.size?.coerceAtMost(60) ?: 0
        for (i in 0 until size) {
            val data = items?.get(i)
            if (data is MonitorFileLogMessage) {
                val logJSONObject = data.logMessage
                // Entries whose length is above 524288 only trigger a warning; they are still
                // added.
                if (logJSONObject.length() > 512 * 1024.0) {
                    MonitorLog.w(
                        TAG,
                        "log size > ${512 * 1024.0}. with ${logJSONObject.length()}"
                    )
                }
                logBody.put(logJSONObject)
            }
        }
        logBody
    }

    override fun getMd5(): String {
        return md5
    }

    override fun getSize(): Int {
        return contents.length()
    }

    override fun getPayload(): String {
        return contents.toString()
    }

    override fun deleteLog() {
        log.delete()
    }

    companion object {
        private const val TAG = "Monitor.FileUploadTask"
    }
}
