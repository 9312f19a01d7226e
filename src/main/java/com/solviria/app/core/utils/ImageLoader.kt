package com.solviria.app.core.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Plain image loading into a view (Glide). */
object ImageLoader {
    /** Loads [url] into [imageView], decoded at [width] x [height] when both are known (> 0). */
    fun load(context: Context, url: String, imageView: ImageView, height: Int, width: Int) {
        val request = Glide.with(context).load(url)
        if (width > 0 && height > 0) {
            request.override(width, height).into(imageView)
        } else {
            request.into(imageView)
        }
    }
}
