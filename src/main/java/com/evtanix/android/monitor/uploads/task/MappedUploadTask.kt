/*
 * Uploads a LogCache of aggregated entries: every MonitorMappedLogMessage with a non-null message
 * contributes one AggregationParam, and the whole list is sent as a single Gson-serialized string.
 */
package com.evtanix.android.monitor.uploads.task

import app.upload.MonitorUploader
import com.evtanix.android.monitor.aggregator.AggregationParam
import com.evtanix.android.monitor.uploads.buffer.message.MonitorMappedLogMessage
import app.logging.zip.LogCache
import utils.GsonUtils

class MappedUploadTask(
    private val log: LogCache,
    private val md5: String,
    client: MonitorUploader,
    callback: UploadCallback<LogCache>,
    config: UploadTaskConfig
) : UploadTask(client, config, callback, log) {

    /**
     * Unlike FileUploadTask there is no cap on entries; the list is built once and reused across
     * retries.
     */
    private val content: List<AggregationParam> by lazy {
        val list = arrayListOf<AggregationParam>()
        val logs = log.logs
        logs.forEach {
            if (it is MonitorMappedLogMessage) {
                (it.message)?.let { message ->
                    list.add(message)
                }
            }
        }
        list
    }

    override fun getMd5(): String {
        return md5
    }

    override fun getSize(): Int {
        return content.size
    }

    /**
     * Returns null for an empty list, and UploadTask.run then sends nothing.
     */
    override fun getPayload(): String? {
        return if (content.isNotEmpty()) {
            GsonUtils.obj2String(content)
        } else {
            null
        }
    }

    override fun deleteLog() {
        log.delete()
    }
}
