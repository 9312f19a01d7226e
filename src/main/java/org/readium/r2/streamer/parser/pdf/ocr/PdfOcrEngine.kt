/*
 * An OCR backend that lists its models and suspends to recognize a bitmap's text with one chosen
 * model.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import android.graphics.Bitmap
import java.io.Closeable

public interface PdfOcrEngine : Closeable {

    public val name: String

    public val version: String

    public val supportedModels: List<PdfOcrModelDescriptor>

    public suspend fun recognize(
        bitmap: Bitmap,
        modelId: String,
    ): PdfOcrEngineResult
}
