// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import coil.util.CoilUtils
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import java.io.File

class RequestManager internal constructor(private val context: Context) {
    fun load(model: Any?): RequestBuilder<Drawable> = RequestBuilder<Drawable>(context, false).load(model)

    fun downloadOnly(): RequestBuilder<File> = RequestBuilder(context, true)

    /** Cancels the request loading into the view. */
    fun clear(view: View) = CoilUtils.dispose(view)

    /** Cancels the request delivering to the target and tells it the resource is gone. */
    fun clear(target: Target<*>) {
        (target as? CustomTarget<*>)?.disposable?.dispose()
        target.onLoadCleared(null)
    }
}
