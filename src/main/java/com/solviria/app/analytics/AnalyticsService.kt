package com.solviria.app.analytics

import analytics.BaseAnalyticsService
import analyticsapi.EventApi

/** The app-wide analytics service: events of other modules (e.g. the reader's) logged under their own id. */
class AnalyticsService(eventApi: EventApi) : BaseAnalyticsService(eventApi) {
    /** No page of its own: the events keep the page name their params carry, if any. */
    override fun getPageName(): String = ""

    /** Logs [eventId] with [map] as its parameters (none when null). */
    fun track(eventId: String, map: Map<String, String>?) {
        logEvent(eventId, map?.let { HashMap<String, Any>(it) })
    }
}
