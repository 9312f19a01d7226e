package com.evtanix.android.monitor.uploads.service

/**
 * A monitor upload channel (errors or metrics): logs are buffered, then uploaded on the service's
 * schedule (written from its callers: BaseUploadService, LoggerBuffer, UploadServiceFactory).
 */
interface UploadService<T> {
    fun addLog(log: T)

    /** Starts the periodic upload; [immediately] runs the first round now. */
    fun startUpload(immediately: Boolean)

    fun flush()

    fun pause()

    fun resume()

    /** The buffer is over its threshold: upload now. */
    fun triggerUpload() = flush()
}
