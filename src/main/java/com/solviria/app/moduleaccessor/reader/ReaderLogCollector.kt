/*
 * Forwards every Reader ActionEvent to the app's analytics: the AnalyticsService is looked up from
 * AnalyticsManager on each event, and the event's action and params become its event id and map.
 */
package com.solviria.app.moduleaccessor.reader

import analytics.AnalyticsManager
import com.solviria.app.analytics.AnalyticsService
import app.event.ActionEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reader 日志收集到 App 全局 AnalyticsManager
 */
internal object ReaderLogCollector : FlowCollector<ActionEvent> {
    override suspend fun emit(value: ActionEvent) { logEvent(value) }

    fun logEvent(value: ActionEvent) {
        val analyticsService = AnalyticsManager.getTypedService(AnalyticsService::class.java)
        analyticsService.track(eventId = value.action, map = value.params)
    }
}
