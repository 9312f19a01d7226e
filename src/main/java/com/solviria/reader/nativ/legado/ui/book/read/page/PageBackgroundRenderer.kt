/*
 * Draws a reading-page background as a Drawable: a base-colour fill, an optional blurred bitmap of
 * a source drawable stretched over the bounds, and a base-colour tint on top. updateBackground
 * records the latest spec and, when a source with positive size is present, starts a blur on the
 * worker dispatcher under a mutex. The result comes back on Dispatchers.Main.immediate and is kept
 * only if its key still matches the latest request. Every frame goes through deferOrPublish: while
 * any FrameLease is open, the newest frame waits in pendingFrame and is promoted when the last
 * lease closes. Bitmaps are recycled once neither the current nor the pending frame references
 * them, and each publish invalidates every created drawable plus the host.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.graphics.withClip
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PageBackgroundRenderer(
    private val invalidateHost: (() -> Unit),
    private val workerDispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    private companion object

    private data class BackgroundSpec(
        val source: Drawable?,
        val baseColor: Int,
        val tintAlpha: Int,
        val blurRadius: Float,
        val width: Int,
        val height: Int
    )

    /**
     * Equality compares the source by identity plus size and radius, and hashCode uses
     * identityHashCode to match, so a different Drawable instance with identical content still
     * produces a new key and a new blur.
     */
    private class RasterKey(
        val source: Drawable,
        val width: Int,
        val height: Int,
        val blurRadius: Float
    ) {
        override fun equals(other: Any?): Boolean {
            return other is RasterKey &&
                source === other.source &&
                width == other.width &&
                height == other.height &&
                blurRadius == other.blurRadius
        }

        override fun hashCode(): Int {
            var result = System.identityHashCode(source)
            result = 31 * result + width
            result = 31 * result + height
            result = 31 * result + blurRadius.hashCode()
            return result
        }
    }

    private data class PublishedFrame(
        val spec: BackgroundSpec,
        val rasterKey: RasterKey?,
        val bitmap: Bitmap?
    )

    /**
     * Keeps its own alpha and colour filter and hands them to the renderer on each draw; all
     * instances share the renderer's current frame.
     */
    private class BackgroundDrawable(
        private val renderer: PageBackgroundRenderer
    ) : Drawable() {
        private var alpha: Int = 255
        private var colorFilter: ColorFilter? = null

        override fun draw(canvas: Canvas) {
            renderer.drawBackground(canvas, bounds, alpha, colorFilter)
        }

        override fun setAlpha(alpha: Int) {
            this.alpha = alpha.coerceIn(0, 255)
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            this.colorFilter = colorFilter
            invalidateSelf()
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }

    /**
     * A held frame lease keeps the current frame's bitmap out of the recycle path until it is closed.
     */
    class FrameLease internal constructor(
        private val releaseAction: () -> Unit
    ) : AutoCloseable {
        /**
         * Makes close idempotent, so one lease releases at most one hold.
         */
        private var closed = false

        override fun close() {
            if (closed) return
            closed = true
            releaseAction()
        }
    }

    /**
     * The latest requested spec, updated before any blur finishes; drawBackground falls back to it
     * when no frame has been published.
     */
    private var background = BackgroundSpec(
        source = null,
        baseColor = 0,
        tintAlpha = 0,
        blurRadius = 0f,
        width = 0,
        height = 0
    )
    private val drawables = mutableListOf<BackgroundDrawable>()
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val colorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val scope = CoroutineScope(
        SupervisorJob() + workerDispatcher
    )
    private val mutex = Mutex()
    private var rasterJob: Job? = null
    /**
     * Key of the most recent update; a finished blur whose key differs from this is dropped as
     * stale.
     */
    private var currentRasterKey: RasterKey? = null
    /**
     * Key of the blur job currently in flight, used to avoid relaunching an identical job.
     */
    private var pendingRasterKey: RasterKey? = null
    private var currentFrame: PublishedFrame? = null
    private var pendingFrame: PublishedFrame? = null
    /**
     * Number of open leases; while it is above zero, new frames are queued instead of shown.
     */
    private var holdCount = 0
    /**
     * Incremented by reset so that leases taken earlier become no-ops when closed.
     */
    private var leaseGeneration = 0

    /**
     * 创建绘制层，最终绘制结果是：
     * 1. base color 盖底；
     * 2. 缓存 bitmap 铺满 bounds；
     * 3. 有 source 时再叠加一层 base color tint。
     */
    fun createDrawable(): Drawable {
        return BackgroundDrawable(this).also(drawables::add)
    }

    /**
     * 更新背景输入。blur 在后台异步计算：
     * 1. 完全没有图片时直接提交纯色背景；
     * 2. 有图但尺寸无效时保持纯色 + tint；
     * 3. 有图且尺寸有效时等待对应 blur bitmap。
     */
    fun updateBackground(
        source: Drawable?,
        baseColor: Int,
        tintAlpha: Int,
        blurRadius: Float,
        width: Int,
        height: Int
    ) {
        val nextSpec = BackgroundSpec(
            source = source,
            baseColor = baseColor,
            tintAlpha = tintAlpha.coerceIn(0, 255),
            blurRadius = blurRadius.coerceAtLeast(0f),
            width = width.coerceAtLeast(0),
            height = height.coerceAtLeast(0)
        )
        background = nextSpec
        // A blur is needed only with a source and both dimensions positive, so a width of 0 takes
        // the plain-colour path even when a source is set.
        val rasterKey = if (source != null && nextSpec.width > 0 && nextSpec.height > 0) {
            RasterKey(
                source = source,
                width = nextSpec.width,
                height = nextSpec.height,
                blurRadius = nextSpec.blurRadius
            )
        } else {
            null
        }
        currentRasterKey = rasterKey
        if (rasterKey == null) {
            rasterJob?.cancel()
            rasterJob = null
            pendingRasterKey = null
            deferOrPublish(PublishedFrame(spec = nextSpec, rasterKey = null, bitmap = null))
            return
        }
        // Compares against the frame readers will see next: the queued frame while leases are
        // held, otherwise the current one.
        val publishedFrame = pendingFrame
            ?.takeIf { holdCount > 0 }
            ?: currentFrame
        // Same source, size and radius with a live bitmap, such as a change of base colour or tint
        // only: the existing bitmap is reused with the new spec and no blur runs.
        if (publishedFrame?.rasterKey == rasterKey && publishedFrame.bitmap?.isRecycled == false) {
            rasterJob?.cancel()
            rasterJob = null
            pendingRasterKey = null
            deferOrPublish(
                PublishedFrame(
                    spec = nextSpec,
                    rasterKey = rasterKey,
                    bitmap = publishedFrame.bitmap
                )
            )
            return
        }
        // While the new blur is computed, the old bitmap stays visible under the new spec, so
        // colour changes show at once; the frame keeps its old raster key.
        currentFrame?.takeIf { it.bitmap?.isRecycled == false }?.let { existingFrame ->
            deferOrPublish(existingFrame.copy(spec = nextSpec))
        }
        if (rasterJob?.isActive != true || pendingRasterKey != rasterKey) {
            submitRaster(rasterKey)
        }
    }

    /**
     * 丢弃背景和所有待提交 bitmap。
     */
    fun reset() {
        rasterJob?.cancel()
        rasterJob = null
        pendingRasterKey = null
        currentRasterKey = null
        background = background.copy(source = null, width = 0, height = 0)
        recycleUnused(pendingFrame?.bitmap, currentFrame?.bitmap)
        pendingFrame = null
        currentFrame = null
        holdCount = 0
        leaseGeneration++
        // Frames are dropped even if leases are held, and holdCount is reset so leases taken
        // before reset no longer release a hold.
        notifyInvalidate()
    }

    /**
     * 获取当前可绘制帧。首次获取且尚无帧时创建空帧；持有期间发布的新帧会排队。
     */
    fun acquireFrame(): FrameLease {
        // Gives readers a stable frame to hold even before anything has been published.
        if (holdCount == 0 && currentFrame == null) {
            currentFrame = PublishedFrame(spec = background, rasterKey = null, bitmap = null)
        }
        holdCount++
        val generation = leaseGeneration
        // Captures the generation so a lease closed after reset does not decrement the fresh
        // holdCount.
        return FrameLease { if (generation == leaseGeneration) releaseFrame() }
    }

    private fun releaseFrame() {
        // Clamped so extra releases cannot push the count below zero.
        holdCount = (holdCount - 1).coerceAtLeast(0)
        if (holdCount != 0) return
        pendingFrame?.let { nextFrame ->
            pendingFrame = null
            publishFrame(nextFrame)
        }
    }

    private fun submitRaster(rasterKey: RasterKey) {
        rasterJob?.cancel()
        pendingRasterKey = rasterKey
        rasterJob = scope.launch {
            var preparedBitmap: Bitmap? = null
            // The mutex lets only one blur run at a time; a job cancelled while waiting for the
            // lock stops at ensureActive before doing any work.
            mutex.withLock {
                ensureActive()
                preparedBitmap = BlurRenderer.createBlurredBitmap(
                    source = rasterKey.source,
                    width = rasterKey.width,
                    height = rasterKey.height,
                    blurRadius = rasterKey.blurRadius,
                    cancellationCheck = { ensureActive() }
                )
            }
            try {
                withContext(Dispatchers.Main.immediate) {
                    val bitmap = preparedBitmap ?: return@withContext
                    // A newer update changed the key while this blur ran, so the bitmap is left
                    // for the finally block to recycle.
                    if (currentRasterKey != rasterKey) {
                        if (pendingRasterKey == rasterKey) pendingRasterKey = null
                        return@withContext
                    }
                    bitmap.prepareToDraw()
                    deferOrPublish(
                        PublishedFrame(spec = background, rasterKey = rasterKey, bitmap = bitmap)
                    )
                    // Clearing the local hands ownership to the published frame; the finally block
                    // recycles the bitmap only if it was never published (stale, cancelled or
                    // failed).
                    preparedBitmap = null
                    if (pendingRasterKey == rasterKey) pendingRasterKey = null
                }
            } finally {
                preparedBitmap?.takeIf { !it.isRecycled }?.recycle()
            }
        }
    }

    /**
     * While held, only the newest frame is queued; the bitmap of a replaced pending frame is
     * recycled unless the current or new pending frame still uses it.
     */
    private fun deferOrPublish(frame: PublishedFrame) {
        if (holdCount > 0) {
            val previousPending = pendingFrame
            pendingFrame = frame
            recycleIfUnused(previousPending?.bitmap)
        } else {
            publishFrame(frame)
        }
    }

    private fun publishFrame(frame: PublishedFrame) {
        val previousFrame = currentFrame
        currentFrame = frame
        recycleIfUnused(previousFrame?.bitmap)
        notifyInvalidate()
    }

    private fun recycleIfUnused(bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled) return
        // Identity checks, because the same bitmap can sit in both frames when the spec changes
        // without a new blur.
        if (currentFrame?.bitmap === bitmap || pendingFrame?.bitmap === bitmap) return
        bitmap.recycle()
    }

    /**
     * Unlike recycleIfUnused, this recycles without checking frame references, skipping the second
     * argument when it is the same instance as the first.
     */
    private fun recycleUnused(first: Bitmap?, second: Bitmap?) {
        if (first != null && !first.isRecycled) first.recycle()
        if (second !== first && second != null && !second.isRecycled) second.recycle()
    }

    private fun notifyInvalidate() {
        drawables.forEach(Drawable::invalidateSelf)
        invalidateHost.invoke()
    }

    /**
     * 实际绘制逻辑。所有 canvas 操作都限制在 bounds 内。
     */
    private fun drawBackground(
        canvas: Canvas,
        bounds: Rect,
        alpha: Int,
        colorFilter: ColorFilter?
    ) {
        // Reads currentFrame only, so a queued pending frame is never drawn until it is published.
        if (bounds.isEmpty) return
        val publishedFrame = currentFrame
        val spec = publishedFrame?.spec ?: background
        canvas.withClip(bounds) {
            drawColor(spec.baseColor)
            (publishedFrame?.bitmap)?.takeIf { !it.isRecycled }?.let { bitmap ->
                bitmapPaint.alpha = alpha
                bitmapPaint.colorFilter = colorFilter
                drawBitmap(
                    bitmap,
                    null,
                    bounds,
                    bitmapPaint
                )
            }
            if (spec.source != null && spec.tintAlpha > 0) {
                colorPaint.color = spec.baseColor
                // Tint alpha is scaled by the drawable alpha: tintAlpha 128 at alpha 255 gives
                // 128, and at alpha 128 gives 64.
                colorPaint.alpha = spec.tintAlpha * alpha / 255
                colorPaint.colorFilter = colorFilter
                drawRect(bounds, colorPaint)
            }
        }
    }
}
