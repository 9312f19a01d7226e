package com.solviria.app.reader.page.note

import android.content.res.Resources
import android.graphics.RectF
import android.view.View
import app.log.ReaderLogger
import selection.SelectionData

/**
 * Helper for selection menu position. Converts RenderView selection data to native coordinates.
 *
 * RenderViewSelectionData is in RenderView-content coordinates (origin at padding edge).
 * The rects are offset by the renderView's location in the window plus its left/top padding
 * to get native/window coordinates.
 */
internal class SelectionMenuHelper {

    /**
     * Uses the system display size, not the view or window size, as the horizontal clamp range.
     */
    private val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    private val screenHeight = Resources.getSystem().displayMetrics.heightPixels

    /**
     * Shifts a content-space rect into window space by the view's window position plus its
     * padding, e.g. left 40 and padLeft 16 add 56 to both x edges.
     */
    private fun offsetRect(left: Int, top: Int, padLeft: Int, padTop: Int, rectF: RectF): RectF {
        val offX = (left + padLeft).toFloat()
        val offY = (top + padTop).toFloat()
        return RectF(
            rectF.left + offX,
            rectF.top + offY,
            rectF.right + offX,
            rectF.bottom + offY,
        )
    }

    /**
     * Converts RenderView-content coordinates to native window coordinates by adding renderView
     * position and padding.
     */
    private fun convertToNativeSelection(
        renderViewLocation: RenderViewLocation,
        renderView: View,
        renderViewSelectionData: SelectionData,
    ): SelectionData {
        val left = renderViewLocation.renderViewLeft
        val top = renderViewLocation.renderViewTop
        val padLeft = renderViewLocation.renderViewPaddingLeft
        val padTop = renderViewLocation.renderViewPaddingTop
        ReaderLogger.debug("SelectionMenuHelper", "convertRenderViewSelectionData2NativeSelectionData: renderViewPaddingLeft=$padLeft, renderViewPaddingTop=$padTop")
        return renderViewSelectionData.copy(
            firstLineRect = offsetRect(left, top, padLeft, padTop, renderViewSelectionData.firstLineRect),
            lastLineRect = offsetRect(left, top, padLeft, padTop, renderViewSelectionData.lastLineRect),
        )
    }

    /**
     * Calculates the selection-menu position only.
     *
     * The interaction bounds, when given, widen the vertical extent of the selection that the
     * popup has to avoid.
     */
    fun calculatePopupPosition(
        renderView: View,
        popupWidth: Int,
        popupHeight: Int,
        selectionMenuArrowWidthHeight: Int,
        selectionData: SelectionData,
        selectionInteractionBoundsInWindow: RectF?,
        selectionMenuGap: Int,
    ): SelectionMenuPopup.InternalParams {
        // getLocationInWindow fills index 0 with x and index 1 with y.
        val location = IntArray(2)
        renderView.getLocationInWindow(location)
        val renderViewLocation =
            RenderViewLocation(
                renderViewLeft = location[0],
                renderViewTop = location[1],
                renderViewWidth = renderView.width,
                renderViewHeight = renderView.height,
                renderViewPaddingLeft = renderView.paddingLeft,
                renderViewPaddingRight = renderView.paddingRight,
                renderViewPaddingTop = renderView.paddingTop,
                renderViewPaddingBottom = renderView.paddingBottom,
            )
        val nativeSelection = convertToNativeSelection(renderViewLocation, renderView, selectionData)
        val firstLineTop = nativeSelection.firstLineRect.top
        val lastLineBottom = nativeSelection.lastLineRect.bottom
        var firstLineLastLineCenterX = nativeSelection.firstLineRect.centerX()
        val lastLineCenterX = nativeSelection.lastLineRect.centerX()
        // A null interaction bounds falls back to the line rect itself, so only the first and last
        // line rects limit the area the popup must avoid.
        val selectionActualBoundsInWindowTop = minOf(firstLineTop, selectionInteractionBoundsInWindow?.top ?: firstLineTop)
        val selectionActualBoundsInWindowBottom = maxOf(lastLineBottom, selectionInteractionBoundsInWindow?.bottom ?: lastLineBottom)

        // The content area excludes top and bottom padding, so the popup is placed and clamped
        // within the padded content in window coordinates.
        val popupPlacement = computePopupPlacement(
            contentTop = (renderViewLocation.renderViewTop + renderViewLocation.renderViewPaddingTop).toFloat(),
            contentBottom = (renderViewLocation.renderViewTop + renderViewLocation.renderViewHeight - renderViewLocation.renderViewPaddingBottom).toFloat(),
            interactionTop = selectionActualBoundsInWindowTop,
            interactionBottom = selectionActualBoundsInWindowBottom,
            popupHeight = popupHeight.toFloat(),
            gap = selectionMenuGap.toFloat(),
        )
        val popupY = popupPlacement.popupY
        val arrowUpdate = popupPlacement.showArrowUp
        if (arrowUpdate) {
            // Anchor horizontally to the last line when the popup opens below the selection,
            // otherwise to the first line.
            firstLineLastLineCenterX = lastLineCenterX
        }
        var popupX = 0
        // A popup at least as wide as the screen stays at x 0; coercing would fail because the
        // upper bound screenWidth - popupWidth would drop below 0.
        if (popupWidth < screenWidth) {
            popupX = (firstLineLastLineCenterX - popupWidth / 2).toInt()
            // Keeps the popup on screen, e.g. centre 50 with width 300 on a 1080 screen gives
            // -100, clamped to 0.
            popupX = popupX.coerceIn(0, screenWidth - popupWidth)
        }
        // Arrow tip is measured from the popup's left edge and shifted by half the arrow size, so
        // the arrow centre sits on the anchor line's centre after popupX was clamped.
        val selectionMenuArrowTipX = (firstLineLastLineCenterX - popupX - selectionMenuArrowWidthHeight / 2.0).toInt()
        return SelectionMenuPopup.InternalParams(popupX, popupY, arrowUpdate, selectionMenuArrowTipX)
    }

    /** RenderView position in the window, size, and padding; used to convert content coords to native. */
    private data class RenderViewLocation(
        val renderViewLeft: Int,
        val renderViewTop: Int,
        val renderViewWidth: Int,
        val renderViewHeight: Int,
        val renderViewPaddingLeft: Int,
        val renderViewPaddingRight: Int,
        val renderViewPaddingTop: Int,
        val renderViewPaddingBottom: Int,
    )

    companion object
}
