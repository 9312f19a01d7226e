/*
 * Wraps an AggregationParam as a log item whose content is its Gson JSON form; fromLine does the
 * reverse. No app info is merged in.
 */
package com.evtanix.android.monitor.uploads.buffer.message

import androidx.annotation.Keep
import com.evtanix.android.monitor.aggregator.AggregationParam
import utils.GsonUtils
import app.logging.zip.LogItem
import app.logging.export.CallbackSource

/**
 * mmap存储日志消息
 */
@Keep
class MonitorMappedLogMessage : LogItem() {

    var message: AggregationParam? = null

    override fun applyLogger(appInfoConfig: CallbackSource?) {
        // nothing
    }

    override fun getLogMessageContent(): String? {
        return message?.let { GsonUtils.obj2String(it) }
    }

    companion object {
        /**
         * Always returns an instance, even for a null param, and its content is then null.
         */
        fun fromParam(message: AggregationParam?): MonitorMappedLogMessage? {
            return MonitorMappedLogMessage().apply { this.message = message }
        }

        /**
         * Gives null for a null line or when GsonUtils returns no object.
         */
        fun fromLine(line: String?): MonitorMappedLogMessage? {
            return line?.let {
                GsonUtils.fromJson(it, AggregationParam::class.java)?.let { param ->
                    MonitorMappedLogMessage().apply { this.message = param }
                }
            }
        }
    }

}
