// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide.request.target

import android.graphics.drawable.Drawable
import coil.request.Disposable

/** A target that is no view; RequestManager.clear(target) cancels its request. */
abstract class CustomTarget<T> : Target<T> {
    internal var disposable: Disposable? = null

    override fun onLoadStarted(placeholder: Drawable?) {}

    override fun onLoadFailed(errorDrawable: Drawable?) {}
}
