/*
 * Represents one JSON log line. fromContent parses a line into the raw message plus typed fields.
 * applyLogger can replace the user, network and device fields with current app info.
 * getLogMessageContent serializes a copy of the raw JSON with the typed fields written over it.
 * The stored message is not modified after parsing, so fields that have not changed come out the
 * same on every call.
 */
package com.evtanix.android.monitor.uploads.buffer.message

import androidx.annotation.Keep
import app.monitor.AppInfoConfig
import org.json.JSONException
import org.json.JSONObject
import app.logging.zip.LogItem
import app.logging.export.CallbackSource
import utils.TimeUtil

/**
 * 文件方式日志消息
 */
@Keep
class MonitorFileLogMessage : LogItem() {

    private var module: String? = null

    /**
     * u_id
     */
    private var uid: String? = null

    /**
     * 用户id
     */
    private var userId: String? = null

    /**
     * trace_id
     */
    private var traceId: String? = null

    /**
     * 网络状态
     */
    private var net: String? = null

    /**
     * 日志日期
     */
    private var logTime = 0L

    /**
     * 设备uuid
     */
    private var uuid: String? = null

    /**
     * Raw parsed JSON; it stays empty for an instance not built by fromContent.
     */
    private var message: JSONObject = JSONObject()


    /**
     * A null value is stored as an empty string, so every key appears in the output.
     */
    private fun appendKeyValue(jsonObject: JSONObject, key: String, value: Any?) {
        try {
            jsonObject.put(key, value ?: "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Only an AppInfoConfig has any effect; any other source, or null, leaves every field
     * unchanged. traceId, module and logTime keep their parsed values in all cases.
     */
    override fun applyLogger(appInfoConfig: CallbackSource?) {
        when (appInfoConfig) {
            is AppInfoConfig -> {
                userId = appInfoConfig.userId
                net = appInfoConfig.net
                uid = appInfoConfig.uid
                uuid = appInfoConfig.uuid
            }
        }
    }

    /**
     * Rebuilds a fresh object from the message text on each call, so the keys added below never
     * reach the stored message. The fixed keys replace any keys of the same name in the raw JSON.
     */
    val logMessage: JSONObject
        get() {
            val jsonMessage = JSONObject(message.toString())
            appendKeyValue(jsonMessage, LOG_TIME, TimeUtil.format(logTime))
            appendKeyValue(jsonMessage, USER_ID, userId)
            appendKeyValue(jsonMessage, U_ID, uid)
            appendKeyValue(jsonMessage, TRACE_ID, traceId)
            appendKeyValue(jsonMessage, NET, net)
            appendKeyValue(jsonMessage, MODULE, module)
            appendKeyValue(jsonMessage, UUID, uuid)
            return jsonMessage
        }

    override fun getLogMessageContent(): String {
        return logMessage.toString()
    }

    companion object {
        private const val LOG_TIME = "logtime"
        private const val USER_ID = "userId"
        private const val U_ID = "u_id"
        private const val TRACE_ID = "trace_id"
        private const val NET = "net"
        private const val MODULE = "module"
        private const val UUID = "d_uuid"

        /**
         * Returns null for null or malformed content. optString gives an empty string for a
         * missing key, so a line without trace_id yields traceId "" rather than null.
         */
        fun fromContent(content: String?): MonitorFileLogMessage? {
            if (content != null) {
                val jsonObject = try {
                    JSONObject(content)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
                if (jsonObject != null) {
                    return MonitorFileLogMessage().apply {
                        logTime = TimeUtil.parse(jsonObject.optString(LOG_TIME))
                        message = jsonObject
                        traceId = jsonObject.optString(TRACE_ID)
                        net = jsonObject.optString(NET)
                        userId = jsonObject.optString(USER_ID)
                        uid = jsonObject.optString(U_ID)
                        module = jsonObject.optString(MODULE)
                        uuid = jsonObject.optString(UUID)
                    }
                }
            }
            return null
        }
    }
}
