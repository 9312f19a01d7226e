/*
 * Loads an image into an ImageView with Glide from one of three ImageResource kinds, mapping each
 * kind to a Glide model. The placeholder and error images are mapped the same way. Every request
 * caches on disk and reports its outcome through a listener. The listener posts the caller's
 * optional callbacks to the view and leaves drawing the image or error drawable to Glide.
 */
package com.solviria.app.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solviria.app.core.R
import app.image.source.ImageResource

/**
 * 通用的图片加载工具类，支持多种图片源（URL、资源 ID、Drawable等）
 */
object GlideImageLoader {

    /**
     * RequestOptions setters change the same instance inside apply, so their unused return values
     * are safe to ignore here.
     */
    @SuppressLint("CheckResult")
    fun loadImage(
        context: Context,
        imageResource: ImageResource?,
        imageView: ImageView,
        placeholder: ImageResource = ImageResource.ColorSource(R.drawable.core_ic_default_placeholder),
        error: ImageResource = ImageResource.ColorSource(R.drawable.core_ic_default_error),
        onLoadFailed: (() -> Unit)? = null,
        onLoadSuccess: ((Drawable) -> Unit)? = null,
    ) {
        // A null source still builds a request, with an empty string as its model, so the same
        // options, listener and target apply to it.
        val requestBuilder: RequestBuilder<Drawable> = when (imageResource) {
            is ImageResource.ColorResource -> Glide.with(context).load(ColorDrawable(imageResource.color))
            is ImageResource.DrawablePath -> Glide.with(context).load(imageResource.path)
            is ImageResource.ColorSource -> Glide.with(context).load(imageResource.resId)
            null -> Glide.with(context).load("")
        }

        // Both defaults are ColorSource values that wrap core drawable resource ids.
        val options = RequestOptions().apply {
            when (placeholder) {
                is ImageResource.ColorSource -> placeholder(placeholder.resId)
                is ImageResource.ColorResource -> placeholder(ColorDrawable(placeholder.color))
                is ImageResource.DrawablePath -> placeholder(Drawable.createFromPath(placeholder.path))
            }

            when (error) {
                is ImageResource.ColorSource -> error(error.resId)
                is ImageResource.ColorResource -> error(ColorDrawable(error.color))
                is ImageResource.DrawablePath -> error(Drawable.createFromPath(error.path))
            }

            // ALL stores both the original data and the decoded resource in Glide's disk cache.
            diskCacheStrategy(DiskCacheStrategy.ALL)
        }

        // Options and the listener must be attached before into, because into starts the load and
        // binds it to the view.
        requestBuilder
            .apply(options)
            .listener(ImageLoadListener(imageView, onLoadFailed, onLoadSuccess))
            .into(imageView)
    }

    /**
     * Holds the target view only to post callbacks onto its message queue; either callback may be
     * null.
     */
    private class ImageLoadListener(
        private val imageView: ImageView,
        private val onLoadFailed: (() -> Unit)?,
        private val onLoadSuccess: ((Drawable) -> Unit)?
    ) : RequestListener<Drawable> {

        override fun onResourceReady(
            resource: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean,
        ): Boolean {
            // Posting runs the success callback after Glide's own callback returns, on the thread
            // that handles the view's queue.
            imageView.post { invokeSuccessCallback(onLoadSuccess, resource) }
            // Returning false lets Glide go on and set the resource into the ImageView.
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean,
        ): Boolean {
            // Returning false lets Glide show the configured error drawable as well.
            imageView.post { invokeFailureCallback(onLoadFailed) }
            return false
        }

        companion object {
            private fun invokeSuccessCallback(callback: ((Drawable) -> Unit)?, drawable: Drawable) {
                callback?.invoke(drawable)
            }

            private fun invokeFailureCallback(callback: (() -> Unit)?) {
                callback?.invoke()
            }
        }
    }
}
