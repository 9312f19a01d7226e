/*
 * Runs text recognition on a page bitmap through the shared Paddle OCR core and converts its raw
 * lines into the PDF OCR result model. recognize moves to the default dispatcher and checks the
 * model id and the closed flag. It then gets raw lines from SharedPaddleOcrCore, puts them in
 * reading order with LayoutGrouper, and builds blocks, lines and approximate per-character
 * elements from that order. close only sets the closed flag, which is checked before and after the
 * core call, so recognition on a closed lease fails with IllegalStateException. The script of the
 * result is guessed from Unicode ranges in the joined text.
 */
package org.readium.r2.pdf.ocr.paddle

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import logging.AppLog
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrEngine
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrEngineResult
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrGeometry
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrGeometryQuality
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrModelDescriptor
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrPoint
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrScript
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTextBlock
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTextElement
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTextLine
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrWritingMode

/**
 * PaddleOCR (PP-OCRv5 mobile) engine for PDF rasters.
 */
class PaddlePdfOcrEngine(context: Context) : PdfOcrEngine {
    override val name = "paddle-lite-ppocr"

    override val version = "ppocr-v5-mobile-paddle-lite-r28.2-2"

    /**
     * Only this one model is advertised, and recognize rejects any other id with
     * IllegalArgumentException before doing any work.
     */
    override val supportedModels = listOf(
        PdfOcrModelDescriptor(
            id = "ppocr:v5-mobile-base",
            version = "PP-OCRv5-mobile",
            script = PdfOcrScript.CHINESE,
            languageTags = supportedLanguages,
        )
    )

    private val appContext = context.applicationContext
    private val lock = Any()

    /**
     * Writes happen under lock in close, and Volatile lets ensureNotClosed read the flag from any
     * thread without taking the lock.
     */
    @Volatile
    private var closed = false

    override suspend fun recognize(bitmap: Bitmap, modelId: String): PdfOcrEngineResult =
        withContext(Dispatchers.Default) {
            require(modelId == "ppocr:v5-mobile-base") { "Unsupported Paddle OCR model: $modelId" }
            ensureNotClosed()
            val layoutLines = SharedPaddleOcrCore.recognize(appContext, bitmap)
            // The core call may take long, so cancellation and closing are checked again before
            // any result is built; if either happened, the recognized lines are discarded.
            coroutineContext.ensureActive()
            ensureNotClosed()
            val ordered = LayoutGrouper.groupLines(layoutLines)
            // For each region the debug line logs the id, writing mode, line count and the
            // bounding box of its lines.
            AppLog.debug(
                "PaddlePdfOcrEngine: layout ordered lines=${ordered.size}, vertical=${ordered.count { it.writingMode == PdfOcrWritingMode.VERTICAL_RTL }}, regions=${
                    ordered
                        .groupBy { it.regionId }
                        .values
                        .joinToString { group ->
                            "${group.first().regionId}:${group.first().writingMode}:${group.size}@[${group.minOf { it.line.minX() }},${group.minOf { it.line.minY() }},${group.maxOf { it.line.maxX() }},${group.maxOf { it.line.maxY() }}]"
                        }
                }",
            )
            // The full text joins lines in grouped reading order, so it matches the order of
            // blocks and lines.
            val fullText = ordered.joinToString("\n") { it.line.text }
            val lines = ordered.map { it.toRecognizedLine() }
            // Each line becomes its own single-line block; lines in the same region are not
            // merged, and regionId is only copied along.
            val blocks = lines.map { line ->
                PdfOcrTextBlock(
                    text = line.text,
                    geometry = line.geometry,
                    lines = listOf(line),
                    writingMode = line.writingMode,
                    regionId = line.regionId,
                )
            }
            PdfOcrEngineResult(
                text = fullText,
                blocks = blocks,
                modelId = "ppocr:v5-mobile-base",
                script = fullText.detectScriptOfText(),
            )
        }

    override fun close() {
        // The lock makes close idempotent, because only the first caller flips the flag and logs.
        // It does not release the shared core.
        val shouldCloseEngine = synchronized(lock) {
            if (closed) {
                false
            } else {
                closed = true
                true
            }
        }
        if (shouldCloseEngine) {
            AppLog.info("PaddlePdfOcrEngine: closed")
        }
    }

    private fun LayoutGrouper.LayoutLine.toRecognizedLine(): PdfOcrTextLine {
        // The line quad keeps Paddle's four corners in their given order and counts as exact,
        // unlike the element boxes derived from it.
        val geometry = line.toQuad(PdfOcrGeometryQuality.EXACT)
        return PdfOcrTextLine(
            text = line.text,
            confidence = line.confidence,
            geometry = geometry,
            elements = line.splitIntoWords(
                geometry = geometry,
                writingMode = writingMode,
            ),
            writingMode = writingMode,
            regionId = regionId,
        )
    }

    /**
     * Splits the line evenly along its reading direction into one approximate box per code point.
     */
    private fun PaddleOcrLine.splitIntoWords(
        geometry: PdfOcrGeometry,
        writingMode: PdfOcrWritingMode,
    ): List<PdfOcrTextElement> {
        // Each code point counts as one word, so every character, including a surrogate pair, gets
        // its own element.
        val words = text.splitCodePoints()
        if (words.isEmpty()) {
            return emptyList()
        }

        // Element boxes come from the axis-aligned bounds of the quad, so a tilted line yields
        // upright element boxes.
        val left = geometry.points.minOf { it.x }
        val right = geometry.points.maxOf { it.x }
        val top = geometry.points.minOf { it.y }
        val bottom = geometry.points.maxOf { it.y }
        // The extent along the reading direction is split evenly. For a horizontal line from x=10
        // to x=110 with 4 code points, each slot is 25 wide and the slots start at 10, 35, 60 and
        // 85.
        val wordExtent = when (writingMode) {
            PdfOcrWritingMode.VERTICAL_RTL -> bottom - top
            else -> right - left
        } / words.size

        return words.mapIndexed { index, word ->
            val wordLeft = when (writingMode) {
                PdfOcrWritingMode.VERTICAL_RTL -> left
                else -> left + wordExtent * index
            }
            val wordRight = when (writingMode) {
                PdfOcrWritingMode.VERTICAL_RTL -> right
                else -> if (index == words.lastIndex) right else wordLeft + wordExtent
            }
            val wordTop = when (writingMode) {
                // Vertical lines step downward from top, and every element keeps the full line
                // width.
                PdfOcrWritingMode.VERTICAL_RTL -> top + wordExtent * index
                else -> top
            }
            val wordBottom = when (writingMode) {
                PdfOcrWritingMode.VERTICAL_RTL ->
                    if (index == words.lastIndex) bottom else wordTop + wordExtent
                else -> bottom
            }
            PdfOcrTextElement(
                text = word,
                confidence = confidence,
                geometry = PdfOcrGeometry(
                    points = listOf(
                        PdfOcrPoint(wordLeft, wordTop),
                        PdfOcrPoint(wordRight, wordTop),
                        PdfOcrPoint(wordRight, wordBottom),
                        PdfOcrPoint(wordLeft, wordBottom),
                    ),
                    quality = PdfOcrGeometryQuality.APPROXIMATE,
                ),
            )
        }
    }

    private fun PaddleOcrLine.toQuad(quality: PdfOcrGeometryQuality) = PdfOcrGeometry(
        points = listOf(
            PdfOcrPoint(x0.toFloat(), y0.toFloat()),
            PdfOcrPoint(x1.toFloat(), y1.toFloat()),
            PdfOcrPoint(x2.toFloat(), y2.toFloat()),
            PdfOcrPoint(x3.toFloat(), y3.toFloat()),
        ),
        quality = quality,
    )

    /**
     * These bounds helpers feed only the debug log.
     */
    private fun PaddleOcrLine.minX() = minOf(x0, x1, x2, x3)

    private fun PaddleOcrLine.minY() = minOf(y0, y1, y2, y3)

    private fun PaddleOcrLine.maxX() = maxOf(x0, x1, x2, x3)

    private fun PaddleOcrLine.maxY() = maxOf(y0, y1, y2, y3)

    private fun String.splitCodePoints(): List<String> {
        // length is an upper bound on the capacity, because each code point takes one or two
        // chars.
        val result = ArrayList<String>(length)
        var index = 0
        while (index < length) {
            val codePoint = codePointAt(index)
            result += String(Character.toChars(codePoint))
            // charCount advances by two over a surrogate pair, so the pair is never split into two
            // broken strings.
            index += Character.charCount(codePoint)
        }
        return result
    }

    private fun ensureNotClosed() {
        check(!closed) { "Paddle OCR engine lease is closed" }
    }

    /**
     * The loop counts kana in the hiragana and katakana range and ideographs from CJK Extension A
     * through the unified block. It iterates over chars, so supplementary ideographs are not
     * counted. Empty text returns LATIN.
     */
    private fun String.detectScriptOfText(): PdfOcrScript {
        var cjk = 0
        var japanese = 0
        for (ch in this) {
            when {
                ch.code in 0x3040..0x30FF -> japanese += 1
                ch.code in 0x3400..0x9FFF -> cjk += 1
            }
        }
        return when {
            // One kana is not enough: "東京" and "東京で" give CHINESE, while "東京です" gives JAPANESE.
            japanese >= 2 -> PdfOcrScript.JAPANESE
            cjk > 0 -> PdfOcrScript.CHINESE
            else -> PdfOcrScript.LATIN
        }
    }
}
