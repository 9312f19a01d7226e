// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide

import android.content.Context
import android.view.View
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool

class Glide private constructor() {
    /** Holds a few recycled bitmaps for reuse (coil 2 has no bitmap pool of its own). */
    val bitmapPool = BitmapPool(8)

    companion object {
        @Volatile
        private var instance: Glide? = null

        @JvmStatic
        fun get(context: Context): Glide =
            instance ?: synchronized(this) { instance ?: Glide().also { instance = it } }

        @JvmStatic
        fun with(context: Context): RequestManager = RequestManager(context.applicationContext ?: context)

        @JvmStatic
        fun with(view: View): RequestManager = RequestManager(view.context)
    }
}
