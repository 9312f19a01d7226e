package graphics

import android.graphics.Canvas

/** Keeps at most maxSize free canvases; a released canvas lets go of its bitmap. */
class CanvasPool(private val maxSize: Int) {
    private val free = ArrayDeque<Canvas>()

    @Synchronized
    fun acquire(): Canvas = free.removeLastOrNull() ?: Canvas()

    @Synchronized
    fun release(canvas: Canvas) {
        canvas.setBitmap(null)
        if (free.size < maxSize) free.addLast(canvas)
    }
}
