/*
 * Reports diagnostic events of the logging pipeline, such as circuit breaking, database, insert
 * and token failures, to the analytics logger under the "eventcapture" category. Each method
 * builds a property map and sends it only once HXMonitor has an instance. Before that, or if the
 * monitor never starts, events are dropped without a trace.
 */
package common

import app.analytics.AnalyticsLogger
import monitor.HXMonitor

object EventTracker {
 val keywords = listOf("serviceEnforce", "requestError","trackRespError")
    // 上报事件的函数
    fun reportCircuitBreaker(
        requestInterface: String,
        baseUrl: String,
        appKey: String,
        circuitBreakerReason: String
    ) {
        // HXMonitor sets its instance at the start of its background init, before the main
        // strategy check, so reports go out even when that strategy is closed.
        if (HXMonitor.isInitialized()) {
            // The "logVersion" value is a fixed string literal, the same in every event that
            // carries it; "timestamp" is wall-clock milliseconds as a string.
            val properties = mapOf(
                "appKey" to appKey,
                "baseUrl" to baseUrl,
                "requestInterface" to requestInterface,
                "logVersion" to "1.2.8",
                "timestamp" to System.currentTimeMillis().toString(),
                "circuitBreakerReason" to circuitBreakerReason
            )

            // 调用上报方法
            AnalyticsLogger.logEvent("eventcapture", "circuitBreaker", properties)
        }
    }

    fun reportInitDatabaseFailure(
        appKey: String,
        baseUrl: String,
        failureReason: String
    ) {
        if (HXMonitor.isInitialized()) {
            val properties = mapOf(
                "appKey" to appKey,
                "baseUrl" to baseUrl,
                "initDatabaseFailure" to failureReason // 失败原因
            )

            // 调用上报方法
            AnalyticsLogger.logEvent("eventcapture", "initDatabaseFailure", properties)
        }
    }

    fun reportDeleteData(
        appKey: String,
        baseUrl: String,
        produceId: String,
        queueId: Int,
        sign: String,
        coldStartId: String
    ) {
        if (HXMonitor.isInitialized()) {
            // queueId stays an Int, so this map's values are mixed types, unlike the all-string
            // maps of the other reports.
            val properties = mapOf(
                "appKey" to appKey,
                "baseUrl" to baseUrl,
                "produceId" to produceId,
                "queueId" to queueId,
                "sign" to sign,
                "coldStartId" to coldStartId
            )

            // 调用上报方法
            AnalyticsLogger.logEvent("eventcapture", "deleteData", properties)
        }
    }

    fun reportObtainFailure(failureReason: String) {
        if (HXMonitor.isInitialized()) {
            val properties = mapOf(
                "logVersion" to "1.2.8", // 版本号
                "failureReason" to failureReason
            )
            // 调用上报方法
            AnalyticsLogger.logEvent("eventcapture", "obtainFailure", properties)
        }
    }

    fun reportInsertFailure(content: String, failureReason: String) {
        if (HXMonitor.isInitialized()) {
            // The full insert content goes into the event unchanged, so large inserts make large
            // events.
            val properties = mapOf(
                "logVersion" to "1.2.8", // 版本号
                "failureReason" to failureReason,
                "insertContent" to content
            )
            // 调用上报方法
            AnalyticsLogger.logEvent("eventcapture", "insertFailure", properties)
        }
    }

    fun reportTokenError(appKey: String,baseUrl: String) {
        if (HXMonitor.isInitialized()) {
            val properties = mapOf(
                "appKey" to appKey,
                "logVersion" to "1.2.8", // 版本号
                "baseUrl" to baseUrl
            )
            // 调用上报方法
            AnalyticsLogger.logEvent("eventcapture", "tokenError", properties)
        }
    }
}
