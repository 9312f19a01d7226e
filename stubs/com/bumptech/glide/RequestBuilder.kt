// Stand-in for Glide (com.bumptech.glide): the project's image loading hands
// on to coil (io.coil-kt:coil 2.7, on the class path) instead of Glide. Only the members the project
// calls, written from its callers: images load through the singleton coil ImageLoader, and
// downloadOnly() gives the file coil stored in its disk cache.
package com.bumptech.glide

import android.content.Context
import android.widget.ImageView
import coil.imageLoader
import coil.executeBlocking
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** T is Drawable for load(), File for downloadOnly(). */
class RequestBuilder<T> internal constructor(
    private val context: Context,
    private val downloadOnly: Boolean,
) {
    private var model: Any? = null
    private var options = RequestOptions()
    private var listener: RequestListener<T>? = null
    private var size: Pair<Int, Int>? = null

    fun load(model: Any?): RequestBuilder<T> = apply { this.model = model }

    fun apply(options: RequestOptions): RequestBuilder<T> = apply { this.options = options }

    fun listener(listener: RequestListener<T>?): RequestBuilder<T> = apply { this.listener = listener }

    /** Decodes at width x height instead of the target's size. */
    fun override(width: Int, height: Int): RequestBuilder<T> = apply { size = width to height }

    /** Loads into the view; the listener hears the outcome after coil has set the image. */
    fun into(view: ImageView) {
        val request = newRequest().target(view).listener(
            onSuccess = { _, result -> deliverToListener(result) },
            onError = { _, result -> deliverToListener(result) },
        ).build()
        context.imageLoader.enqueue(request)
    }

    fun <Y : Target<T>> into(target: Y): Y {
        target.onLoadStarted(null)
        val request = newRequest().listener(
            onSuccess = { _, result -> deliverToTarget(target, result) },
            onError = { _, result -> deliverToTarget(target, result) },
        ).build()
        val disposable = context.imageLoader.enqueue(request)
        (target as? CustomTarget<*>)?.disposable = disposable
        return target
    }

    /** Loads on a pool thread; get() throws ExecutionException when the load fails. */
    fun submit(): Future<T> = CompletableFuture.supplyAsync {
        val result = context.imageLoader.executeBlocking(newRequest().build())
        resourceOf(result) ?: throw GlideException((result as? ErrorResult)?.throwable?.message)
    }

    private fun newRequest(): ImageRequest.Builder {
        val builder = ImageRequest.Builder(context).data(model)
        options.placeholderId?.let { builder.placeholder(it) }
        options.placeholderDrawable?.let { builder.placeholder(it) }
        options.errorId?.let { builder.error(it) }
        options.errorDrawable?.let { builder.error(it) }
        size?.let { (width, height) -> builder.size(width, height) }
        // downloadOnly needs the file in coil's disk cache, whatever the options say.
        val diskCache = downloadOnly || options.diskCacheStrategy != DiskCacheStrategy.NONE
        return builder.diskCachePolicy(if (diskCache) CachePolicy.ENABLED else CachePolicy.DISABLED)
    }

    /** The drawable for load(); for downloadOnly() the file coil stored under the request's disk key. */
    @Suppress("UNCHECKED_CAST")
    private fun resourceOf(result: ImageResult): T? {
        if (!downloadOnly) return (result as? SuccessResult)?.drawable as T?
        // A failed decode still leaves the fetched bytes in the disk cache, so the key is looked up
        // either way.
        val key = (result as? SuccessResult)?.diskCacheKey ?: result.request.diskCacheKey ?: model?.toString()
        val snapshot = key?.let { context.imageLoader.diskCache?.openSnapshot(it) } ?: return null
        return snapshot.use { it.data.toFile() } as T
    }

    private fun deliverToTarget(target: Target<T>, result: ImageResult) {
        val resource = resourceOf(result)
        if (resource != null) target.onResourceReady(resource, null) else target.onLoadFailed(result.drawable)
    }

    private fun deliverToListener(result: ImageResult) {
        val listener = listener ?: return
        val resource = resourceOf(result)
        if (result is SuccessResult && resource != null) {
            listener.onResourceReady(resource, model, null, dataSourceOf(result.dataSource), true)
        } else {
            listener.onLoadFailed(GlideException((result as? ErrorResult)?.throwable?.message), model, null, true)
        }
    }

    private fun dataSourceOf(source: coil.decode.DataSource): DataSource = when (source) {
        coil.decode.DataSource.MEMORY_CACHE -> DataSource.MEMORY_CACHE
        coil.decode.DataSource.MEMORY -> DataSource.LOCAL
        coil.decode.DataSource.DISK -> DataSource.DATA_DISK_CACHE
        coil.decode.DataSource.NETWORK -> DataSource.REMOTE
    }
}
