/*
 * Draws a circular avatar tile that packs up to four images into a grid. A fixed pool of four
 * image views is added once, and their visibility and position are driven by imageCount.
 * setCompositeImages sets imageCount, loads the first four URLs through Glide, hides the unused
 * views and requests a new layout. onLayout then places the visible views for that count. reset
 * sets the count to zero, stops pending loads and hides every view, so no image is placed until
 * new images are set.
 */
package com.solviria.app.reader.widget.voice

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.solviria.app.core.R
import com.solviria.app.core.utils.GlideImageLoader
import app.image.source.ImageResource

class MultiRolePlanAvatarContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // spacing between avatar cells in px
    private val spacing = resources.getDimensionPixelSize(R.dimen.dp_2)

    /**
     * The pool is created once and reused, so the number of views never changes after init.
     */
    private val imageViews: List<AppCompatImageView> = List(4) {
        AppCompatImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
    }

    private var imageCount = 0

    init {
        clipToOutline = true
        // The oval is built from the view's current width and height, so the circular clip follows
        // size changes.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val width = view.width
                val height = view.height
                outline.setOval(0, 0, width, height)
            }
        }
        setBackgroundColor(Color.WHITE)
        imageViews.forEach { addView(it) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Children are placed again after FrameLayout's own pass, so the grid positions replace
        // the default stacked ones.
        layoutImages(right - left, bottom - top)
    }

    private fun layoutImages(width: Int, height: Int) {
        // For example, a width of 100 and a spacing of 2 give a cellWidth of 49, so the right
        // column starts at 51 and ends at 100.
        val cellWidth = (width - spacing) / 2
        val cellHeight = (height - spacing) / 2

        // A count of 0 lays out nothing, which leaves hidden views at their old bounds.
        when (imageCount) {
            1 -> {
                imageViews[0].layout(0, 0, width, height)
            }
            2 -> {
                imageViews[0].layout(0, 0, cellWidth, height)
                imageViews[1].layout(cellWidth + spacing, 0, width, height)
            }
            // With three images, one tall image fills the left column and the right column is
            // split into two stacked cells.
            3 -> {
                imageViews[0].layout(0, 0, cellWidth, height)
                imageViews[1].layout(cellWidth + spacing, 0, width, cellHeight)
                imageViews[2].layout(cellWidth + spacing, cellHeight + spacing, width, height)
            }
            4 -> {
                imageViews[0].layout(0, 0, cellWidth, cellHeight)
                imageViews[1].layout(cellWidth + spacing, 0, width, cellHeight)
                imageViews[2].layout(0, cellHeight + spacing, cellWidth, height)
                imageViews[3].layout(cellWidth + spacing, cellHeight + spacing, width, height)
            }
        }
    }

    fun setCompositeImages(urls: List<String>) {
        // URLs past the fourth are ignored.
        imageCount = urls.take(4).size
        imageViews.forEachIndexed { index, imageView ->
            Glide.with(context).clear(imageView)
            if (index < imageCount) {
                imageView.visibility = View.VISIBLE
                GlideImageLoader.loadImage(
                    context,
                    imageResource = ImageResource.DrawablePath(urls[index]),
                    imageView = imageView,
                    error = ImageResource.ColorSource(R.drawable.core_ic_default_placeholder),
                    placeholder = ImageResource.ColorSource(R.drawable.core_ic_default_placeholder),
                    onLoadFailed = {
                        setPlaceholder(imageView)
                    }
                )
            } else {
                // Clearing the drawable of an unused view releases its old image.
                imageView.visibility = View.GONE
                imageView.setImageDrawable(null)
            }
        }
        // A change in count moves the cells, so a new layout pass is needed.
        requestLayout()
    }

    private fun setPlaceholder(imageView: AppCompatImageView) {
        imageView.setImageResource(R.drawable.core_ic_default_placeholder)
    }

    /**
     * Leaves the tile blank until setCompositeImages is called again.
     */
    fun reset() {
        imageCount = 0
        imageViews.forEach { imageView ->
            Glide.with(context).clear(imageView)
            imageView.setImageDrawable(null)
            imageView.visibility = View.GONE
        }
    }
}
