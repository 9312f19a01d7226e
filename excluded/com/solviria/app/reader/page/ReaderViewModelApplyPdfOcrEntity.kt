/*
 * Applies one PDF OCR record to reader state. It sets the busy flag and TTS support from the
 * record, then starts or clears a pending direct TTS request according to the record's sample
 * status.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity

internal fun ReaderViewModel.applyPdfOcrEntity(entity: PdfOcrDocumentEntity?) {
    val pdfDirectTtsSupported = isOcrRequired(entity)
    val pageReady = isPageReady()
    // TTS is supported only when the page is ready and isOcrRequired also holds for this entity.
    val supportTts = pageReady && pdfDirectTtsSupported
    val confirmed = entity?.sampleStatus == 2
    val status = entity?.sampleStatus
    // The flow is written, and the change logged, only when the value differs, so repeated
    // emissions stay quiet. A null entity counts as unconfirmed.
    if (busyStateFlow.value != confirmed) {
        busyStateFlow.value = confirmed
        ReaderLogger.debug(
            "ReaderViewModel",
            "PDF 引导内容确认：confirmed=$confirmed，status=$status"
        )
    }
    ReaderLogger.debug(
        "ReaderViewModel",
        "observePdfDirectTtsSupported: update supportTts=$supportTts, pdfDirectTtsSupported=$pdfDirectTtsSupported, status=$status"
    )
    onSupportTtsChanged(supportTts)
    // A null status, or any value other than 2 or 3, leaves the pending request unchanged.
    when (status) {
        3 -> startPendingDirectTts()
        2 -> {
            setPendingDirectTtsRequest(false)
            ReaderLogger.debug(
                "ReaderViewModel",
                "observePdfDirectTtsSupported: sample supported, clear pending direct TTS request"
            )
        }
    }
}
