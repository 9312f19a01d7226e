/*
 * Records drawing into a mutable ARGB_8888 bitmap from Glide's bitmap pool through a pooled
 * canvas, and draw copies that bitmap onto the target canvas at the origin. beginRecording2 must
 * come before endRecording, which releases the canvas and marks the recorder as recorded, while
 * recycle hands the bitmap back to the pool.
 */
package app.render

import android.graphics.Bitmap
import android.graphics.Canvas
import com.bumptech.glide.Glide
import graphics.CanvasPool
import com.solviria.app.core.base.app.BaseApp

class BitmapRecorder() : BaseRecorder() {
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null

    override val width: Int
        get() = bitmap?.width ?: -1
    override val height: Int
        get() = bitmap?.height ?: -1

    private fun fitsSize(width: Int, height: Int): Boolean {
        // Four bytes per pixel in ARGB_8888, so 100 by 50 needs at least 20000 bytes.
        return bitmap!!.allocationByteCount >= width * height * 4
    }

    // Reuses the current bitmap when possible, otherwise swaps it for a pooled one of the right size.
    private fun ensureBitmap(width: Int, height: Int) {
        // Zero or negative sizes keep the current bitmap, which may still be null.
        if (width > 0 && height > 0) {
            if (bitmap == null) {
                bitmap = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888)
            }
            val bitmap = bitmap!!
            if (bitmap.width == width && bitmap.height == height) {
                return
            }
            // Only a mutable bitmap with a large enough allocation can be reconfigured in place;
            // otherwise it goes back to the pool and a new one is taken.
            if (!bitmap.isMutable || !fitsSize(width, height)) {
                bitmapPool.put(this.bitmap!!)
                this.bitmap = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888)
            } else {
                this.bitmap!!.reconfigure(width, height, Bitmap.Config.ARGB_8888)
            }
        }
    }

    override fun draw(canvas: Canvas) {
        bitmap?.let {
            canvas.drawBitmap(it, 0f, 0f, null)
        }
    }

    override fun beginRecording2(width: Int, height: Int): Canvas {
        ensureBitmap(width, height)
        // Clears to transparent so content from an earlier recording does not show through.
        bitmap?.eraseColor(0)

        canvas = canvasPool.acquire().apply {
            setBitmap(bitmap)
        }
        return canvas!!
    }

    override fun endRecording() {
        bitmap?.prepareToDraw()
        super.endRecording()
        canvasPool.release(canvas!!)
        canvas = null
    }

    override fun recycle() {
        super.recycle()
        if (bitmap != null) {
            bitmapPool.put(bitmap!!)
            bitmap = null
        }
    }

    companion object {
        private val canvasPool = CanvasPool(2)
        private val bitmapPool = Glide.get(BaseApp.getInstance()).bitmapPool
    }
}
