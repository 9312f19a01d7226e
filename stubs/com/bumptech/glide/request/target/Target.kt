// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide.request.target

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.transition.Transition

/** Receives a request's resource. */
interface Target<R> {
    fun onLoadStarted(placeholder: Drawable?)
    fun onLoadFailed(errorDrawable: Drawable?)
    fun onResourceReady(resource: R, transition: Transition<in R>?)
    fun onLoadCleared(placeholder: Drawable?)
}
