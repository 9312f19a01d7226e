package org.readium.r2.streamer.parser.pdf.ocr

import android.content.Context

/**
 * Provides OCR implementations to Readium.
 */
public interface PdfOcrEngineFactory {
    /**
     * Called to obtain an engine; the caller closes it.
     */
    public fun create(context: Context): PdfOcrEngine
}
