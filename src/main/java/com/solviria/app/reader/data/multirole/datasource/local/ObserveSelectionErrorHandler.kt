/*
 * Logs a failure of the selection stream, then emits null to the same collector. Downstream gets
 * the same value when no selection entity or selectionDao exists.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger

internal class ObserveSelectionErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<MultiRoleSelected?>,
        e: Throwable
    ) {
        ReaderLogger.error("MultiRoleLocalDS", "observeSelection error", e)
        collector.emit(null)
    }
}
