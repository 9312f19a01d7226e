/*
 * Error fallback for book-state observation: logs the throwable, then emits null so collectors get
 * an empty state instead of an exception.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import app.log.ReaderLogger
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 说明：记录错误并发出 null
 */
internal suspend fun FlowCollector<MultiRoleBookState?>.handleBookStateError(throwable: Throwable) {
    ReaderLogger.error("MultiRoleLocalDS", "observeBookState error", throwable)
    emit(null)
}
