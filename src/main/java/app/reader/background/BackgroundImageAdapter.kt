/*
 * Lists custom reading backgrounds as an add tile followed by one tile per image, with the
 * selected image drawn with a thicker stroke. submitImages rebuilds the list and, once the diff is
 * committed, sends a selection payload for the old and new selected hrefs so only their strokes
 * change. Full binds load the image file with Coil, then crop and place it with an image matrix
 * that follows the screen's aspect ratio and the image's saved position. Items are matched by
 * href, so a new list keeps existing tiles instead of rebinding them all.
 */
package app.reader.background

import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.reader.databinding.ItemCustomBackgroundImageBinding
import androidx.core.math.MathUtils
import coil.load
import com.solviria.app.core.R
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import androidx.core.content.res.ResourcesCompat

class BackgroundImageAdapter(
    private val onAddClick: () -> Unit,
    private val onImageClick: (BackgroundImageState) -> Unit,
) : ListAdapter<BackgroundImageAdapter.BackgroundItem, BackgroundImageAdapter.BackgroundImageViewHolder>(
    BackgroundItemDiffCallback(),
) {

    /**
     * Href of the selected image; an empty or blank value means nothing is selected and is skipped
     * when notifying.
     */
    private var selectedHref: String = ""

    fun submitImages(images: List<BackgroundImageState>, selectedHref: String) {
        val oldSelectedHref = this.selectedHref
        this.selectedHref = selectedHref
        // The add tile is always index 0, so image tiles start at index 1.
        submitList(
            buildList {
                add(BackgroundItem.Add)
                images.forEach { image ->
                    add(BackgroundItem.Image(image))
                }
            },
        ) {
            // Runs after the new list is committed, so the indexes found in currentList match what
            // is shown.
            updateSelection(oldSelectedHref, selectedHref)
        }
    }

    private fun updateSelection(oldSelectedHref: String, newSelectedHref: String) {
        if (oldSelectedHref == newSelectedHref) {
            return
        }
        notifySelectionChanged(oldSelectedHref)
        notifySelectionChanged(newSelectedHref)
    }

    private fun notifySelectionChanged(href: String) {
        if (href.isBlank()) {
            return
        }
        // Only image tiles carry an href; the first match is notified, and an href that isn't in
        // the list is ignored.
        val index = currentList.indexOfFirst { item ->
            item is BackgroundItem.Image && item.state.href == href
        }
        if (index != -1) {
            notifyItemChanged(index, PAYLOAD_SELECTION)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundImageViewHolder {
        val binding = ItemCustomBackgroundImageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return BackgroundImageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BackgroundImageViewHolder, position: Int) {
        holder.bind(getItem(position), selectedHref)
    }

    override fun onBindViewHolder(
        holder: BackgroundImageViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A selection payload only restyles the stroke and skips reloading the image; any other
        // payload falls through to a full bind.
        if (payloads.contains(PAYLOAD_SELECTION)) {
            holder.updateSelection(getItem(position), selectedHref)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    inner class BackgroundImageViewHolder(
        private val binding: ItemCustomBackgroundImageBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: BackgroundItem, selectedHref: String) {
            val context = binding.root.context
            when (item) {
                BackgroundItem.Add -> {
                    binding.imageCard.contentDescription =
                        context.getString(com.solviria.app.reader.R.string.str_a11y_add_custom_background)
                    binding.ivAdd.visibility = View.VISIBLE
                    binding.ivBackgroundImage.visibility = View.GONE
                    // Clearing the tag and matrix matters for a holder recycled from an image
                    // tile: a late load callback then fails the tag check in refreshImageMatrix
                    // and leaves this view alone.
                    binding.ivBackgroundImage.tag = null
                    binding.ivBackgroundImage.imageMatrix = Matrix()
                    binding.imageCard.setOnClickListener { onAddClick.invoke() }
                    setSelectedState(false)
                }

                is BackgroundItem.Image -> {
                    binding.imageCard.contentDescription =
                        context.getString(com.solviria.app.reader.R.string.str_a11y_custom_background_image)
                    val backgroundFile = CustomBackgroundImageProcessor.backgroundFile(context, item.state.href)
                    binding.ivAdd.visibility = View.GONE
                    binding.ivBackgroundImage.visibility = View.VISIBLE
                    // The MATRIX scale type makes the view draw through imageMatrix, which starts
                    // as identity and is replaced once the load succeeds.
                    binding.ivBackgroundImage.scaleType = ImageView.ScaleType.MATRIX
                    binding.ivBackgroundImage.imageMatrix = Matrix()
                    binding.ivBackgroundImage.tag = item.state.href
                    binding.ivBackgroundImage.load(backgroundFile) {
                        listener(
                            onSuccess = { _, _ ->
                                binding.ivBackgroundImage.post {
                                    refreshImageMatrix(binding.ivBackgroundImage, item.state)
                                }
                            },
                        )
                    }
                    binding.imageCard.setOnClickListener { onImageClick(item.state) }
                    setSelectedState(item.state.href == selectedHref)
                }
            }
        }

        fun updateSelection(item: BackgroundItem, selectedHref: String) {
            val isSelected = item is BackgroundItem.Image && item.state.href == selectedHref
            setSelectedState(isSelected)
        }

        /**
         * Selected tiles get a 2 dp stroke in the item stroke color, others a 1 dp stroke in the
         * dialog button color.
         */
        private fun setSelectedState(isSelected: Boolean) {
            binding.imageCard.isSelected = isSelected
            val resources = binding.root.resources
            binding.imageCard.strokeWidth = resources.getDimensionPixelSize(
                if (isSelected) R.dimen.dp_2 else R.dimen.dp_1,
            )
            binding.imageCard.strokeColor = ResourcesCompat.getColor(
                resources,
                if (isSelected) {
                    com.solviria.app.reader.R.color.reader_setting_item_stroke_color
                } else {
                    com.solviria.app.reader.R.color.reader_color_dialog_btn
                },
                null,
            )
        }

        // Only applies the matrix if the view still shows the image that finished loading
        private fun refreshImageMatrix(imageView: ImageView, state: BackgroundImageState) {
            if (imageView.tag != state.href) {
                return
            }
            applyImageMatrix(imageView, state)
        }

        /**
         * Crops the drawable to the screen's aspect ratio, clamped to 0.35..0.80, and scales the
         * crop to cover the view. Example: a 1080x2400 screen gives 0.45; a 2000x1000 image is
         * wider, so the crop width is 450, and positionX 0.5 gives dx 775; for a 200x400 view the
         * scale is max(0.444, 0.4) = 0.444, so the translation is about -344 in x and -22 in y.
         */
        private fun applyImageMatrix(imageView: ImageView, state: BackgroundImageState) {
            val drawable = imageView.drawable ?: return
            val viewWidth = imageView.width.toFloat()
            val viewHeight = imageView.height.toFloat()
            var drawableWidth = drawable.intrinsicWidth.toFloat()
            var drawableHeight = drawable.intrinsicHeight.toFloat()
            // Returns for an unmeasured view or a drawable with no intrinsic size, which would
            // break the ratios and the scale.
            if (viewWidth <= 0f || viewHeight <= 0f || drawableWidth <= 0f || drawableHeight <= 0f) {
                return
            }
            val displayMetrics = binding.root.resources.displayMetrics
            val targetAspectRatio = MathUtils.clamp(
                displayMetrics.widthPixels.toFloat() / maxOf(displayMetrics.heightPixels, 1).toFloat(),
                0.35f,
                0.80f,
            )
            var dx = 0f
            var dy = 0f
            // Only one axis is cropped: wider images lose width, shifted by positionX, and taller
            // ones lose height, shifted by positionY; 0 shows the start edge and 1 the end edge.
            if (drawableWidth / drawableHeight > targetAspectRatio) {
                val cropWidth = drawableHeight * targetAspectRatio
                dx = maxOf(drawableWidth - cropWidth, 0f) * state.positionX
                drawableWidth = cropWidth
            } else {
                val cropHeight = drawableWidth / targetAspectRatio
                dy = maxOf(drawableHeight - cropHeight, 0f) * state.positionY
                drawableHeight = cropHeight
            }
            // The larger factor makes the crop cover the whole view; the translation centres any
            // overflow on top of the position shift.
            val scale = maxOf(viewWidth / drawableWidth, viewHeight / drawableHeight)
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(
                    -dx * scale + (viewWidth - drawableWidth * scale) / 2f,
                    -dy * scale + (viewHeight - drawableHeight * scale) / 2f,
                )
            }
            imageView.imageMatrix = matrix
        }
    }

    sealed class BackgroundItem {
        data object Add : BackgroundItem()

        data class Image(
            val state: BackgroundImageState,
        ) : BackgroundItem()
    }

    private class BackgroundItemDiffCallback : DiffUtil.ItemCallback<BackgroundItem>() {
        /**
         * Add matches only Add, and images match by href, so an image whose state changed under
         * the same href is updated in place, not removed and inserted.
         */
        override fun areItemsTheSame(oldItem: BackgroundItem, newItem: BackgroundItem): Boolean {
            return when {
                oldItem is BackgroundItem.Add && newItem is BackgroundItem.Add -> true
                oldItem is BackgroundItem.Image && newItem is BackgroundItem.Image ->
                    oldItem.state.href == newItem.state.href

                else -> false
            }
        }

        /**
         * Uses data class equality, so any change in the image state counts as a change in
         * content.
         */
        override fun areContentsTheSame(oldItem: BackgroundItem, newItem: BackgroundItem): Boolean {
            return oldItem == newItem
        }
    }

    companion object {
        private const val PAYLOAD_SELECTION = "payload_selection"
    }
}
