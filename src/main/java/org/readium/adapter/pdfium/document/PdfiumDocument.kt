/*
 * Exposes an open Pdfium document through the PdfDocument interface: metadata, outline and
 * rendering of single pages to bitmaps. Metadata and the table of contents are read on first
 * access and cached. Both render methods switch to the IO dispatcher and hold one shared lock for
 * the whole open, measure, render and close sequence of a page. They scale the page to fit a size
 * bound, never upscale, and paint onto a white ARGB_8888 bitmap. Failures are logged and return
 * null, and any bitmap not handed back is recycled.
 */
package org.readium.adapter.pdfium.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.shockwave.pdfium.PdfiumCore
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.AppLog
import math.NumberRounding
import org.readium.r2.shared.document.format.pdf.PdfDocument
import ranges.MathUtils

/**
 * pageCount comes from the caller and is the only bound renderPage checks indices against.
 */
class PdfiumDocument(
    val core: PdfiumCore,
    val document: com.shockwave.pdfium.PdfDocument,
    private val identifier: String?,
    override val pageCount: Int,
) : PdfDocument {

    /**
     * Monitor held by both render methods and close, so native calls on this document never
     * overlap.
     */
    private val lock: Any = Any()

    /**
     * Loaded once on the first read of title or author; both getters share this single
     * getDocumentMeta call.
     */
    private val metaData: com.shockwave.pdfium.PdfDocument.Meta by lazy { core.getDocumentMeta(document) }

    override val sourceKey: String? get() = identifier
    override val title: String? get() = metaData.title
    override val author: String? get() = metaData.author

    /**
     * Built on the first read of outline, outside the lock; later reads return the same list.
     */
    private val tableOfContentsLazy: Lazy<List<PdfDocument.OutlineNode>> = lazy {
        core.getTableOfContents(document).map {
            it.toOutlineNode()
        }
    }

    override val outline: List<PdfDocument.OutlineNode> get() = tableOfContentsLazy.value

    /**
     * Always renders page 0 with its longest side capped at 1024 px.
     */
    override suspend fun renderCover(context: Context): Bitmap? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            var coverBitmap: Bitmap? = null
            var releaseOnFailure = true
            try {
                // openPage is paired with the closePage call in finally, which runs on every path
                // out of the try.
                core.openPage(document, 0)

                val pageWidth = core.getPageWidth(document, 0)
                val pageHeight = core.getPageHeight(document, 0)
                // A zero or negative size would make the scale meaningless, so this path yields
                // null and no bitmap is created.
                if (pageWidth <= 0 || pageHeight <= 0) {
                    AppLog.warn(
                        "PdfiumDocument cover: invalid page size width=$pageWidth height=$pageHeight",
                    )
                    null
                } else {
                    // Example: a 2048x1536 page gives scale 0.5 and a 1024x768 bitmap; a 612x792
                    // page gives min(1, 1.29) = 1 and stays 612x792.
                    val scale = min(1f, 1024f / max(pageWidth, pageHeight))
                    // Kept at 1 or more so a sliver page whose scaled side rounds to 0 still gets
                    // a valid bitmap size.
                    val targetWidth = MathUtils.atLeast(NumberRounding.roundToInt(pageWidth * scale), 1)
                    val targetHeight = MathUtils.atLeast(NumberRounding.roundToInt(pageHeight * scale), 1)
                    val bitmap = Bitmap.createBitmap(
                        targetWidth,
                        targetHeight,
                        Bitmap.Config.ARGB_8888,
                    )
                    // Recorded before drawing so the finally block can recycle it if eraseColor or
                    // rendering throws.
                    coverBitmap = bitmap
                    bitmap.eraseColor(Color.WHITE)
                    core.renderPageBitmap(
                        document,
                        bitmap,
                        0,
                        0,
                        0,
                        targetWidth,
                        targetHeight,
                        false,
                    )
                    // Cleared only after rendering succeeds; from here the bitmap belongs to the
                    // caller.
                    releaseOnFailure = false
                    coverBitmap
                }
            } catch (e: Exception) {
                AppLog.errorWithCause(e, "PdfiumDocument cover: render failed")
                null
            } catch (e: OutOfMemoryError) {
                AppLog.errorWithCause(e, "PdfiumDocument cover: out of memory")
                null
            } finally {
                // A bitmap that was not handed to the caller is released here.
                if (releaseOnFailure) {
                    coverBitmap?.takeIf { !it.isRecycled }?.recycle()
                }
                closePage(0, "cover")
            }
        }
    }

    override suspend fun renderPage(
        context: Context,
        pageIndex: Int,
        maxDimensionPx: Int,
    ): PdfDocument.RenderedPage? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            var renderedBitmap: Bitmap? = null
            var releaseOnFailure = true
            try {
                // Checked before openPage so an out-of-range index never reaches the native calls.
                if (pageIndex !in 0 until pageCount) {
                    AppLog.warn(
                        "PdfiumDocument renderPage: invalid pageIndex=$pageIndex pageCount=$pageCount",
                    )
                    return@synchronized null
                }

                core.openPage(document, pageIndex)

                val pageWidth = core.getPageWidth(document, pageIndex)
                val pageHeight = core.getPageHeight(document, pageIndex)
                if (pageWidth <= 0 || pageHeight <= 0) {
                    AppLog.warn(
                        "PdfiumDocument renderPage: invalid page size pageIndex=$pageIndex " +
                            "width=$pageWidth height=$pageHeight",
                    )
                    return@synchronized null
                }

                // The requested bound is raised to at least 320. Example: maxDimensionPx 100 on a
                // 612x792 page gives scale 320/792 ≈ 0.404 and a 247x320 bitmap.
                val scale = min(1f, MathUtils.atLeast(maxDimensionPx, 320).toFloat() / max(pageWidth, pageHeight))
                val targetWidth = MathUtils.atLeast(NumberRounding.roundToInt(pageWidth * scale), 1)
                val targetHeight = MathUtils.atLeast(NumberRounding.roundToInt(pageHeight * scale), 1)

                val bitmap = Bitmap.createBitmap(
                    targetWidth,
                    targetHeight,
                    Bitmap.Config.ARGB_8888,
                )
                renderedBitmap = bitmap
                bitmap.eraseColor(Color.WHITE)
                core.renderPageBitmap(
                    document,
                    bitmap,
                    pageIndex,
                    0,
                    0,
                    targetWidth,
                    targetHeight,
                    false,
                )
                // Keeps the unscaled page size next to the scaled bitmap, so the ratio of bitmap
                // width to pageWidth gives the scale applied.
                val renderedPage = PdfDocument.RenderedPage(
                    bitmap = bitmap,
                    pageWidth = pageWidth.toFloat(),
                    pageHeight = pageHeight.toFloat(),
                )
                releaseOnFailure = false
                renderedPage
            } catch (e: Exception) {
                AppLog.errorWithCause(e, "PdfiumDocument renderPage failed: pageIndex=$pageIndex")
                null
            } catch (e: OutOfMemoryError) {
                AppLog.errorWithCause(e, "PdfiumDocument renderPage out of memory: pageIndex=$pageIndex")
                null
            } finally {
                // A bitmap that was not handed to the caller is released here.
                if (releaseOnFailure) {
                    renderedBitmap?.takeIf { !it.isRecycled }?.recycle()
                }
                closePage(pageIndex, "renderPage")
            }
        }
    }

    /**
     * Waits for any render in progress; a failure to close is logged, not rethrown.
     */
    override fun close() {
        synchronized(lock) {
            try {
                core.closeDocument(document)
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
    }

    /**
     * Failures are logged as warnings and not rethrown, so closing a page from finally cannot
     * replace the result or error the try block produced.
     */
    private fun closePage(pageIndex: Int, operation: String) {
        kotlin.runCatching { core.closePage(document, pageIndex) }
            .onFailure { e -> AppLog.warnWithCause(e, "PdfiumDocument $operation: close page failed pageIndex=$pageIndex") }
    }

    companion object
}
