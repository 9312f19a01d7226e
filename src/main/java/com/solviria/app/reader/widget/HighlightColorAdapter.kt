/*
 * Shows the highlight colour choices as circular swatches, marking the one equal to selectedColor
 * with a ring, a coloured name label and the selected state. Each row's look comes from
 * toPresentation, which maps every colour to a colour resource and a label string. Tapping a row
 * only passes its colour to onSelected; the mark moves only when selectedColor is assigned, and
 * its setter redraws just the old and new rows. The diff callback compares colours by equality, so
 * submitting a new list can add, remove or move rows but never rebinds one for a selection change.
 */
package com.solviria.app.reader.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.page.uistate.TtsHighlightColor
import app.reader.databinding.ItemTtsHighlightColorBinding

internal class HighlightColorAdapter(
    private val onSelected: (TtsHighlightColor) -> Unit
) : ListAdapter<TtsHighlightColor, HighlightColorAdapter.ColorViewHolder>(HighlightColorDiffCallback) {

    var selectedColor: TtsHighlightColor = TtsHighlightColor.BRAND_BLUE
        set(value) {
            if (field == value) return
            // The old index is looked up before field changes, because afterwards indexOf(field)
            // would find the new colour; a colour missing from currentList gives -1, and that row
            // is skipped.
            val oldPosition = currentList.indexOf(field)
            field = value
            val newPosition = currentList.indexOf(value)
            if (oldPosition >= 0) notifyItemChanged(oldPosition)
            if (newPosition >= 0) notifyItemChanged(newPosition)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val binding = ItemTtsHighlightColorBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ColorViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val color = getItem(position)
        // The selected flag is recomputed on every bind, so recycled rows still show the right
        // state after a selection change.
        holder.bind(color, color == selectedColor)
    }

    inner class ColorViewHolder(
        private val binding: ItemTtsHighlightColorBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(color: TtsHighlightColor, selected: Boolean) {
            val context = binding.root.context
            val presentation = color.toPresentation()
            // A new CircleSwatchDrawable is built on every bind; its border colour is always brand
            // blue, and only the AUTO row passes a sample drawable.
            binding.ivColor.setImageDrawable(
                CircleSwatchDrawable(
                    fillColor = ContextCompat.getColor(context, presentation.colorRes),
                    borderColor = ContextCompat.getColor(context, R.color.reader_tts_display_brand_blue),
                    borderWidth = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_2),
                    gapWidth = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_1),
                    selected = selected,
                    sampleDrawable = if (color == TtsHighlightColor.AUTO) {
                        ContextCompat.getDrawable(context, R.drawable.ic_font_color_auto_preview)
                    } else {
                        null
                    }
                )
            )
            binding.ivColorCustom.visibility = if (color == TtsHighlightColor.AUTO) View.VISIBLE else View.GONE
            binding.tvColorName.setText(presentation.labelRes)
            // INVISIBLE rather than GONE keeps the label's space, so selected and unselected rows
            // keep the same height.
            binding.tvColorName.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            binding.tvColorName.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (selected) {
                        R.color.reader_tts_display_brand_blue
                    } else {
                        R.color.reader_color_text_2
                    }
                )
            )
            // The content description always carries the colour name, even while the visible label
            // is hidden.
            binding.root.contentDescription = context.getString(presentation.labelRes)
            binding.root.isSelected = selected
            binding.root.isClickable = true
            binding.root.isFocusable = true
            // The listener is set again on each bind, so it reports the colour currently bound to
            // this recycled holder.
            binding.root.setOnClickListener {
                onSelected(color)
            }
        }
    }

    private data class ColorPresentation(
        val colorRes: Int,
        val labelRes: Int,
    )

    private fun TtsHighlightColor.toPresentation(): ColorPresentation = when (this) {
        TtsHighlightColor.BRAND_BLUE -> ColorPresentation(
            colorRes = R.color.reader_tts_display_brand_blue,
            labelRes = com.solviria.app.resource.R.string.tts_display_settings_color_brand_blue
        )

        TtsHighlightColor.AMBER_ORANGE -> ColorPresentation(
            colorRes = R.color.reader_tts_display_amber_orange,
            labelRes = com.solviria.app.resource.R.string.tts_display_settings_color_amber_orange
        )

        TtsHighlightColor.TWILIGHT_PURPLE -> ColorPresentation(
            colorRes = R.color.reader_tts_display_twilight_purple,
            labelRes = com.solviria.app.resource.R.string.tts_display_settings_color_twilight_purple
        )

        TtsHighlightColor.EMERALD_GREEN -> ColorPresentation(
            colorRes = R.color.reader_tts_display_emerald_green,
            labelRes = com.solviria.app.resource.R.string.tts_display_settings_color_emerald_green
        )

        TtsHighlightColor.CORAL_RED -> ColorPresentation(
            colorRes = R.color.reader_tts_display_coral_red,
            labelRes = com.solviria.app.resource.R.string.tts_display_settings_color_coral_red
        )

        /**
         * AUTO has no fill colour of its own and reuses the brand blue resource.
         */
        TtsHighlightColor.AUTO -> ColorPresentation(
            colorRes = R.color.reader_tts_display_brand_blue,
            labelRes = com.solviria.app.resource.R.string.tts_display_settings_color_auto
        )
    }

    /**
     * Both checks use plain equality, so a row is never reported as changed; selection redraws
     * come only from the selectedColor setter.
     */
    private object HighlightColorDiffCallback : DiffUtil.ItemCallback<TtsHighlightColor>() {
        override fun areItemsTheSame(oldItem: TtsHighlightColor, newItem: TtsHighlightColor): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: TtsHighlightColor, newItem: TtsHighlightColor): Boolean {
            return oldItem == newItem
        }
    }
}
