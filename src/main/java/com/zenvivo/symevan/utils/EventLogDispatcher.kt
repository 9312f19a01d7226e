package com.zenvivo.symevan.utils

import tracking2.EventLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands every tracked CBAS event to the registered [EventLogger]s (written from its callers:
 * EventMapper sends each click event, the debug window registers itself to show them).
 */
object EventLogDispatcher {
    private val loggers = CopyOnWriteArrayList<EventLogger>()

    fun addLogger(logger: EventLogger) {
        loggers.addIfAbsent(logger)
    }

    fun removeLogger(logger: EventLogger) {
        loggers.remove(logger)
    }

    fun logEvent(eventID: String, action: String, logmap: String) {
        loggers.forEach { it.logEvent(eventID, action, logmap) }
    }
}
