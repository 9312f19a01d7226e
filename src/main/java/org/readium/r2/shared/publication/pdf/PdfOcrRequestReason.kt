/*
 * Lists why OCR is requested: for text-to-speech or for viewport pages.
 */
package org.readium.r2.shared.publication.pdf

internal enum class PdfOcrRequestReason {

    TTS_BLOCKING,

    TTS_PREFETCH,

    VIEWPORT_CURRENT,

    VIEWPORT_FORWARD,

    VIEWPORT_BACKWARD,
}
