/*
 * Runs a once-a-minute loop on the manager's clock. Each tick may stop an idle session; otherwise
 * it refreshes the active session's end time and compensation. For logged-in members, it hands off
 * to rotation after ten minutes.
 */
package com.solviria.app.reader.manager.readingstat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.log.ReaderLogger

private suspend fun CoroutineScope.runIntervalTicker(
    manager: ReadingStatManager,
    lastFinalizeAt: Long
) {
    while (isActive) {
        delay(60_000L)
        val tickAt = manager.currentTimeMillisProvider()
        // A true result ends the loop and clears the manager's ticker job field.
        if (manager.stopIdleReadSessionIfNeeded(tickAt)) {
            manager.intervalTickerJob = null
            return
        }
        manager.updateActiveSessionEndTime(tickAt)
        manager.saveActiveSessionAnalyticsCompensation(tickAt)
        if (!manager.isMemberLogin2()) {
            continue
        }
        // Logged-in members get their session rotated for upload every 10 minutes.
        if (tickAt - lastFinalizeAt >= 10 * 60_000L) {
            ReaderLogger.debug("ReadingStatManager", "10 min arrived")
            manager.rotateCurrentSessionForUpload(tickAt)
            return
        }
    }
}
