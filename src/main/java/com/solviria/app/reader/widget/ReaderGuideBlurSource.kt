/*
 * Stands in for a source view group: drawing renders the source onto the given canvas, and the
 * screen location comes from the source.
 */
package com.solviria.app.reader.widget

import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.FrameLayout

class ReaderGuideBlurSource(
    private val source: ViewGroup,
    private val onCaptureFailed: (RuntimeException) -> Unit
) : FrameLayout(source.context) {

    private var capturing = false

    override fun draw(canvas: Canvas) {
        // After the first failure every later draw does nothing, so onCaptureFailed fires at most
        // once.
        if (capturing) return
        // Restoring to this count undoes any save or transform the source left behind, even when
        // it throws.
        val checkpoint = canvas.save()
        try {
            source.draw(canvas)
        } catch (error: RuntimeException) {
            capturing = true
            onCaptureFailed(error)
        } finally {
            canvas.restoreToCount(checkpoint)
        }
    }

    override fun getLocationOnScreen(outLocation: IntArray) {
        source.getLocationOnScreen(outLocation)
    }
}
