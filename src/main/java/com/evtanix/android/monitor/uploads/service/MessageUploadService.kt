/*
 * Upload service for log messages: its buffer is a LoggerBuffer whose client wraps each outgoing
 * string in a MessageRequestBean. BaseUploadService builds the buffer once, lazily, and hands it
 * this service and the handler scheduler so it works on the same upload thread.
 */
package com.evtanix.android.monitor.uploads.service

import app.logging.export.CallbackSource
import app.upload.BaseUploadClient
import app.upload.UploadConfig as ClientConfig
import app.upload.MonitorUploader
import com.evtanix.android.monitor.uploads.buffer.LogBuffer as ILogBuffer
import com.evtanix.android.monitor.uploads.buffer.LoggerBuffer
import com.evtanix.android.monitor.uploads.client.bean.MessageRequestBean
import com.evtanix.android.monitor.uploads.client.bean.RequestBean
import config.UploadConfig
import app.logging.zip.LogItem

class MessageUploadService(
    private val config: UploadConfig,
    private val appInfoConfig: CallbackSource,
    private val clientConfig: ClientConfig
) : BaseUploadService<LogItem>(config) {

    /**
     * A new client is made for each buffer; only the request body type differs from
     * MetricsUploadService.
     */
    private fun createClient(): MonitorUploader {
        return object : BaseUploadClient(clientConfig) {
            override fun createRequestBean(message: String): RequestBean {
                return MessageRequestBean().also {
                    it.setContent(message)
                }
            }
        }
    }

    override fun createLogBuffer(): ILogBuffer<LogItem> {
        return LoggerBuffer(
            appInfoConfig,
            createClient(),
            config,
            config.bufferConfig,
            this,
            handlerThreadScheduler
        )
    }
}
