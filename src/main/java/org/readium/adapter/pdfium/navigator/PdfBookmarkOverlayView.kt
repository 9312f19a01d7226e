/*
 * Draws a filled ribbon near the top-right corner of each bookmarked page that is on screen, on a
 * transparent view that takes no touches. Page positions are not stored. At draw time each page
 * index is mapped to bounds through pageBoundsProvider, and if no provider is set, nothing is
 * drawn. Both setters skip the redraw when the value is unchanged.
 */
package org.readium.adapter.pdfium.navigator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.collections.emptySet

internal class PdfBookmarkOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#6B79FB")
        style = Paint.Style.FILL
    }
    private val path = Path()

    /**
     * Called once per bookmarked page on every draw, and a null result skips that page. The bounds
     * must be in this view's coordinates, because visibility is tested against its width and
     * height.
     */
    var pageBoundsProvider: ((Int) -> RectF?)? = null

    private var bookmarkedPages: Set<Int> = emptySet()
    private var nightMode = false

    /**
     * Lets touches and accessibility focus pass to the views below, and setWillNotDraw(false) is
     * required for a plain View to have onDraw called.
     */
    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setWillNotDraw(false)
    }

    fun setBookmarkedPages(pages: Set<Int>) {
        // Compares by equality, so an equal new set causes no redraw.
        if (bookmarkedPages == pages) return
        bookmarkedPages = pages
        invalidate()
    }

    fun setNightMode(isNightMode: Boolean) {
        if (nightMode == isNightMode) return
        nightMode = isNightMode
        paint.color = Color.parseColor("#6B79FB")
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bookmarkedPages.isEmpty()) return
        val boundsProvider = pageBoundsProvider ?: return
        bookmarkedPages.toList().forEach { pageIndex ->
            val bounds = boundsProvider(pageIndex) ?: return@forEach
            // Pages partly on screen are still drawn, and pages fully outside the view are
            // skipped.
            if (!isPageVisible(bounds)) return@forEach
            drawBookmarkRibbon(canvas, bounds)
        }
    }

    /**
     * Example at density 2 for a page whose right edge is 1000 and top is 0: the ribbon spans x
     * 922 to 952 and y 0 to 120, with the notch point at (937, 104).
     */
    private fun drawBookmarkRibbon(canvas: Canvas, pageBounds: RectF) {
        val width = dpToPx(15f)
        val height = dpToPx(60f)
        val rightMargin = dpToPx(24f)
        val notchHeight = dpToPx(8f)
        val left = pageBounds.right - rightMargin - width
        val top = pageBounds.top
        val right = pageBounds.right - rightMargin
        val bottom = top + height

        // The single Path field is reset and reused for each ribbon, so drawing allocates no new
        // path.
        path.reset()
        path.moveTo(left, top)
        path.lineTo(right, top)
        path.lineTo(right, bottom)
        path.lineTo(left + width / 2f, bottom - notchHeight)
        path.lineTo(left, bottom)
        path.close()

        canvas.drawPath(path, paint)
    }

    /**
     * The comparisons are strict, so a page whose edge lies exactly on the view border counts as
     * not visible.
     */
    private fun isPageVisible(pageBounds: RectF): Boolean {
        return pageBounds.right > 0 &&
            pageBounds.left < width &&
            pageBounds.bottom > 0 &&
            pageBounds.top < height
    }

    private fun dpToPx(value: Float): Float =
        value * resources.displayMetrics.density

    private companion object {
    }
}
