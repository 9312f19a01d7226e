/*
 * Turns one PDF page into an OCR result. The page is rendered to a bitmap at a fixed size, passed
 * to an engine that the factory creates lazily, and the recognized text has its line breaks
 * flattened. The block, line and element geometry is written as JSON boxes scaled to the bitmap
 * size. Render or recognition failures come back as a FAILED page result instead of an exception,
 * but cancellation is rethrown. One engine is shared by all calls, and close releases it only if
 * it was ever created.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import android.content.Context
import android.graphics.Bitmap
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlin.LazyThreadSafetyMode
import logging.AppLog
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.document.format.pdf.PdfDocument
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson

/**
 * OCR orchestration only: text/geometry extraction is delegated to a concrete engine.
 */
internal class PdfOcrRecognizer(
    context: Context,
    engineFactory: PdfOcrEngineFactory,
) : Closeable {
    /**
     * The engine and the page renderer get the application context, not the caller's context, for
     * as long as the recognizer lives.
     */
    private val context = context.applicationContext
    /**
     * SYNCHRONIZED makes concurrent first calls build a single engine, and isInitialized lets
     * close and the failure log avoid creating one.
     */
    private val engineLazy =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { engineFactory.create(this.context) }

    /**
     * Each accessor here creates the engine on first call if it does not exist yet.
     */
    fun engineName(): String = engine().name

    fun engineVersion(): String = engine().version

    fun availableModels(): List<PdfOcrModelDescriptor> = engine().supportedModels

    // Engine name and version followed by the fixed OCR settings.
    fun cacheKey(): String =
        listOf(
            engineName(),
            engineVersion(),
            2048,
            2,
            2,
        ).joinToString(":")

    suspend fun recognizePage(
        filePath: String,
        document: PdfDocument,
        pageIndex: Int,
        model: PdfOcrModelDescriptor,
    ): PdfOcrPageResult {
        // A null render returns FAILED without creating the engine and without page dimensions.
        val rendered =
            document.renderPage(context, pageIndex, 2048)
                ?: return createFailedPage(filePath, pageIndex, model, "render page failed")

        return try {
            val result = engine().recognize(rendered.bitmap, model.id)
            val normalizedText = result.text.normalizeText()
            val hasText = PdfOcrResultValidator.hasText(normalizedText)
            val blocksJson = result.toJson(rendered.bitmap.width, rendered.bitmap.height)

            AppLog.i(
                "PdfOcrRecognizer: recognize page succeeded pageIndex=${pageIndex} " +
                    "engine=${engine().name} model=${result.modelId} chars=${normalizedText.length}",
            )

            // A success takes its script and model id from the engine result, while failures use
            // the requested model. Status is EMPTY when the validator finds no text in the
            // normalized string.
            PdfOcrPageResult(
                filePath = filePath,
                pageIndex = pageIndex,
                script = result.script,
                modelId = result.modelId,
                text = normalizedText,
                languageTag = null,
                boundingBoxesJson = blocksJson,
                pageWidth = rendered.pageWidth,
                pageHeight = rendered.pageHeight,
                status = if (hasText) PdfOcrPageStatus.SUCCESS else PdfOcrPageStatus.EMPTY,
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being recorded as a failed
            // page.
            throw e
        } catch (e: Exception) {
            // The engine name is read only if the engine exists, so logging a failed engine
            // creation does not try to create it again.
            AppLog.e(e, "PdfOcrRecognizer: recognize page failed pageIndex=$pageIndex engine=${engineLazy.takeIf { it.isInitialized() }?.value?.name} model=${model.id}")
            createFailedPage(
                filePath = filePath,
                pageIndex = pageIndex,
                model = model,
                message = e.message ?: e.javaClass.simpleName,
                pageWidth = rendered.pageWidth,
                pageHeight = rendered.pageHeight,
            )
        } finally {
            // Runs on every outcome once rendering succeeded; the box JSON has already read the
            // bitmap width and height by this point.
            rendered.bitmap.recycleBitmap()
        }
    }

    override fun close() {
        if (engineLazy.isInitialized()) {
            // A failing engine close is logged, not thrown, so closing the recognizer does not
            // fail.
            runCatching { engine().close() }
                .onFailure { error ->
                    AppLog.w(error, "PdfOcrRecognizer: close engine failed engine=${engine().name}")
                }
        }
    }

    private companion object {
        /**
         * Each run of CR/LF becomes one space, so "a\r\n\nb" becomes "a b".
         */
        val newlineRegex = Regex("[\\r\\n]+")
    }

    private fun Bitmap.recycleBitmap() {
        if (!isRecycled) {
            recycle()
        }
    }

    /**
     * Builds the block, line and element tree, with each box scaled by the rendered bitmap size,
     * then wraps the array with buildRequestJson.
     */
    private fun PdfOcrEngineResult.toJson(width: Int, height: Int): String {
        val blocks =
            JSONArray().apply {
                this@toJson.blocks.forEach { block ->
                    put(
                        JSONObject()
                            .put("text", block.text)
                            .put("box", block.geometry.toBoxJson(width, height))
                            .put("writingMode", block.writingMode.name)
                            .put("regionId", block.regionId)
                            .put(
                                "lines",
                                JSONArray().apply {
                                    block.lines.forEach { line ->
                                        put(
                                            JSONObject()
                                                .put("text", line.text)
                                                .put("box", line.geometry.toBoxJson(width, height))
                                                .put("writingMode", line.writingMode.name)
                                                .put("regionId", line.regionId)
                                                .put(
                                                    "elements",
                                                    JSONArray().apply {
                                                        line.elements.forEach { element ->
                                                            put(
                                                                JSONObject()
                                                                    .put("text", element.text)
                                                                    .put("box", element.geometry.toBoxJson(width, height)),
                                                            )
                                                        }
                                                    },
                                                ),
                                        )
                                    }
                                },
                            ),
                    )
                }
            }
        return PdfOcrBoundingBoxJson.buildRequestJson(blocks)
    }

    private fun engine(): PdfOcrEngine = engineLazy.value

    private fun createFailedPage(
        filePath: String,
        pageIndex: Int,
        model: PdfOcrModelDescriptor,
        message: String,
        pageWidth: Float? = null,
        pageHeight: Float? = null,
    ): PdfOcrPageResult =
        PdfOcrPageResult(
            filePath = filePath,
            pageIndex = pageIndex,
            script = model.script,
            modelId = model.id,
            boundingBoxesJson = null,
            text = null,
            languageTag = null,
            pageWidth = pageWidth,
            pageHeight = pageHeight,
            status = PdfOcrPageStatus.FAILED,
            errorMessage = message,
        )

    /**
     * Reduces the geometry points to their bounding rectangle divided by the bitmap size. For
     * example, x from 100 to 300 on a width of 2048 gives left 0.0488 and right 0.1465. A null
     * geometry returns null, and org.json's put then leaves out the "box" key.
     */
    private fun PdfOcrGeometry?.toBoxJson(width: Int, height: Int): JSONObject? {
        if (this == null) {
            return null
        }
        // The floor of 1 keeps a zero-sized bitmap from dividing by zero.
        val safeWidth = width.coerceAtLeast(1).toFloat()
        val safeHeight = height.coerceAtLeast(1).toFloat()
        return JSONObject()
            .put("left", points.minOf { it.x } / safeWidth)
            .put("top", points.minOf { it.y } / safeHeight)
            .put("right", points.maxOf { it.x } / safeWidth)
            .put("bottom", points.maxOf { it.y } / safeHeight)
            .put("geometryQuality", quality.name)
    }

    /**
     * Only line breaks are replaced; tabs and repeated spaces are kept.
     */
    private fun String.normalizeText(): String =
        replace(newlineRegex, " ")
}
