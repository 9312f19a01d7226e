/*
 * Supplies a new PaddlePdfOcrEngine, built from the given Android Context, wherever a
 * PdfOcrEngineFactory is asked for an engine.
 */
package org.readium.r2.pdf.ocr.paddle

import android.content.Context
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrEngine
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrEngineFactory

public class PaddlePdfOcrEngineFactory : PdfOcrEngineFactory {
    override fun create(context: Context): PdfOcrEngine =
        PaddlePdfOcrEngine(context)
}
