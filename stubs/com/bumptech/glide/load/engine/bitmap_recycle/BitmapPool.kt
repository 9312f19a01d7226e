// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide.load.engine.bitmap_recycle

import android.graphics.Bitmap
import android.graphics.Color

/** Keeps up to maxCount mutable bitmaps; get() reuses one of the same size and config, erased. */
class BitmapPool(private val maxCount: Int) {
    private val bitmaps = ArrayDeque<Bitmap>()

    @Synchronized
    fun get(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        val reused = bitmaps.firstOrNull { it.width == width && it.height == height && it.config == config }
        if (reused != null) {
            bitmaps.remove(reused)
            reused.eraseColor(Color.TRANSPARENT)
            return reused
        }
        return Bitmap.createBitmap(width, height, config)
    }

    /** Bitmaps that can't be reused, or that overflow the pool, are recycled. */
    @Synchronized
    fun put(bitmap: Bitmap) {
        if (bitmap.isRecycled) return
        if (!bitmap.isMutable) {
            bitmap.recycle()
            return
        }
        bitmaps.addLast(bitmap)
        if (bitmaps.size > maxCount) bitmaps.removeFirst().recycle()
    }
}
