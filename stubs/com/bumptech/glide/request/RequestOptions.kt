// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide.request

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.engine.DiskCacheStrategy

class RequestOptions {
    internal var placeholderId: Int? = null
    internal var placeholderDrawable: Drawable? = null
    internal var errorId: Int? = null
    internal var errorDrawable: Drawable? = null
    internal var diskCacheStrategy = DiskCacheStrategy.AUTOMATIC

    fun placeholder(resourceId: Int): RequestOptions = apply { placeholderId = resourceId; placeholderDrawable = null }

    fun placeholder(drawable: Drawable?): RequestOptions = apply { placeholderDrawable = drawable; placeholderId = null }

    fun error(resourceId: Int): RequestOptions = apply { errorId = resourceId; errorDrawable = null }

    fun error(drawable: Drawable?): RequestOptions = apply { errorDrawable = drawable; errorId = null }

    fun diskCacheStrategy(strategy: DiskCacheStrategy): RequestOptions = apply { diskCacheStrategy = strategy }
}
