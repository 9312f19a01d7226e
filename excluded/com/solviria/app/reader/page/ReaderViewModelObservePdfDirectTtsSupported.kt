/*
 * Observes the OCR record for one document key and applies each emitted entity. If creating the
 * observer throws, the error is logged and nothing is collected.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.collectLatest
import app.log.ReaderLogger

internal suspend fun ReaderViewModel.observePdfDirectTtsSupported(documentKey: String) {
    val entries = runCatching {
        org.readium.r2.shared.sdk.b_2.a.a().b().b0().f(documentKey)
    }.getOrElse {
        ReaderLogger.error("ReaderViewModel", "observePdfDirectTtsSupported: failed to create observer", it)
        return
    }
    // Suspends until the flow ends or the caller is cancelled.
    entries.collectLatest { entity -> applyPdfOcrEntity(entity) }
}
