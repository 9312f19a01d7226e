/*
 * Upload service for metrics: its buffer is a MappedLoggerBuffer whose client wraps each outgoing
 * string in a MetricsRequestBean. BaseUploadService builds the buffer lazily on first use, passing
 * this service and the shared handler scheduler along with the buffer settings from config.
 */
package com.evtanix.android.monitor.uploads.service

import app.logging.export.CallbackSource
import app.upload.BaseUploadClient
import app.upload.UploadConfig as ClientConfig
import app.upload.MonitorUploader
import com.evtanix.android.monitor.uploads.buffer.LogBuffer as ILogBuffer
import com.evtanix.android.monitor.uploads.buffer.MappedLoggerBuffer
import com.evtanix.android.monitor.uploads.client.bean.MetricsRequestBean
import com.evtanix.android.monitor.uploads.client.bean.RequestBean
import config.UploadConfig
import app.logging.zip.LogItem

class MetricsUploadService(
    private val config: UploadConfig,
    private val appInfoConfig: CallbackSource,
    private val clientConfig: ClientConfig
) : BaseUploadService<LogItem>(config) {

    private fun createClient(): MonitorUploader {
        return object : BaseUploadClient(clientConfig) {
            override fun createRequestBean(message: String): RequestBean {
                return MetricsRequestBean().also {
                    it.setContent(message)
                }
            }
        }
    }

    /**
     * Using MappedLoggerBuffer instead of LoggerBuffer is the only difference in buffering from
     * MessageUploadService.
     */
    override fun createLogBuffer(): ILogBuffer<LogItem> {
        return MappedLoggerBuffer(
            appInfoConfig,
            createClient(),
            config,
            config.bufferConfig,
            this,
            handlerThreadScheduler
        )
    }
}
