/*
 * Shows the TTS paragraph-highlight styles as a list of cards, each with a title, a sample
 * drawable and a check icon. The adapter keeps the selected style itself rather than in the list
 * items, and setSelectedStyle updates it and rebinds just the old and new rows. A click only
 * reports the tapped style through onSelected, so the caller must call setSelectedStyle for the
 * check mark to move.
 */
package com.solviria.app.reader.widget

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.reader.databinding.TextStyleItemBinding
import com.solviria.app.reader.page.uistate.TtsParagraphStyle
import com.solviria.app.resource.R

class TtsParagraphStyleAdapter(
    private val onSelected: (TtsParagraphStyle) -> Unit
) : ListAdapter<TtsParagraphStyle, TtsParagraphStyleAdapter.StyleViewHolder>(StyleDiffCallback) {

    /**
     * Starts as BACKGROUND; a style absent from currentList can be stored, but then no row shows
     * as checked.
     */
    private var selectedStyle = TtsParagraphStyle.BACKGROUND

    fun setSelectedStyle(value: TtsParagraphStyle) {
        if (selectedStyle == value) return
        // Indexes are looked up for both the old and the new value, so the row losing the check
        // and the row gaining it both rebind. An index of -1 means that style is not in the list
        // and is skipped.
        val previousIndex = currentList.indexOf(selectedStyle)
        selectedStyle = value
        val currentIndex = currentList.indexOf(value)
        if (previousIndex >= 0) notifyItemChanged(previousIndex)
        if (currentIndex >= 0) notifyItemChanged(currentIndex)
    }

    private fun TtsParagraphStyle.getTitleRes(): Int {
        return when (this) {
            TtsParagraphStyle.BACKGROUND -> R.string.tts_display_settings_paragraph_background
            TtsParagraphStyle.SOLID_UNDERLINE -> R.string.tts_display_settings_solid_underline
            TtsParagraphStyle.DASHED_UNDERLINE -> R.string.tts_display_settings_dashed_underline
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StyleViewHolder {
        return StyleViewHolder(TextStyleItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: StyleViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, item == selectedStyle, position == itemCount - 1)
    }

    inner class StyleViewHolder(private val binding: TextStyleItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: TtsParagraphStyle, isSelected: Boolean, isLast: Boolean) {
            val titleRes = item.getTitleRes()
            binding.styleName.setText(titleRes)
            binding.sampleText.setBackgroundResource(
                when (item) {
                    TtsParagraphStyle.BACKGROUND -> com.solviria.app.reader.R.drawable.bg_tts_paragraph_sample_background
                    TtsParagraphStyle.SOLID_UNDERLINE -> com.solviria.app.reader.R.drawable.bg_tts_paragraph_sample_solid
                    TtsParagraphStyle.DASHED_UNDERLINE -> com.solviria.app.reader.R.drawable.bg_tts_paragraph_sample_dashed
                }
            )
            binding.styleCard.run {
                val params = layoutParams as ViewGroup.MarginLayoutParams
                // Cards are spaced 12dp apart, with 0 under the last one. The margin is set on
                // every bind because holders are recycled between positions.
                params.bottomMargin = binding.root.resources.getDimensionPixelSize(
                    if (isLast) com.solviria.app.core.R.dimen.dp_0 else com.solviria.app.core.R.dimen.dp_12
                )
                layoutParams = params
            }
            binding.selectedIcon.setImageResource(
                if (isSelected) com.solviria.app.reader.R.drawable.ic_checked else com.solviria.app.reader.R.drawable.ic_not_check
            )
            binding.styleCard.contentDescription = binding.root.context.getString(titleRes)
            binding.styleCard.isSelected = isSelected
            binding.styleCard.setOnClickListener { onSelected(item) }
        }
    }

    /**
     * Items are compared by plain equality for both identity and contents, so a kept item is never
     * treated as changed.
     */
    private object StyleDiffCallback : DiffUtil.ItemCallback<TtsParagraphStyle>() {
        override fun areItemsTheSame(oldItem: TtsParagraphStyle, newItem: TtsParagraphStyle): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: TtsParagraphStyle, newItem: TtsParagraphStyle): Boolean {
            return oldItem == newItem
        }
    }
}
