/*
 * Shows recommended covers in a RecyclerView through ListAdapter, which diffs new lists on a
 * background thread. Rows are matched by id and counted as unchanged only when the whole data
 * class is equal. Each holder shows either a loading placeholder with a spinner or the cover
 * image, with the title drawn over it when the cover has no image. Clicks reach the shared
 * callback only for rows that are not loading. An accessibility label announces the row's 1-based
 * position.
 */
package com.solviria.app.page.book.cover

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.solviria.app.R
import com.solviria.app.core.extensions.throttleClick
import app.ui.binding.ViewBindings

class CoverAdapter(
    private val onCoverClick: (ChangeBookCoverRecommendUiState) -> Unit,
) : ListAdapter<ChangeBookCoverRecommendUiState, CoverAdapter.CoverViewHolder>(DiffCallback) {
    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_book_cover_recommend,
            parent,
            false
        )
        // Every holder shares the single callback given to the adapter.
        return CoverViewHolder(itemView, onCoverClick)
    }

    private object DiffCallback : DiffUtil.ItemCallback<ChangeBookCoverRecommendUiState>() {
        override fun areItemsTheSame(
            oldItem: ChangeBookCoverRecommendUiState,
            newItem: ChangeBookCoverRecommendUiState
        ): Boolean {
            // Matching on id lets a candidate that changes state, such as one that finishes
            // loading, update in place instead of being removed and re-added.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: ChangeBookCoverRecommendUiState,
            newItem: ChangeBookCoverRecommendUiState
        ): Boolean {
            // Data-class equality compares all fields, including isLoading and previewCover, so a
            // change to any of them rebinds the row.
            return oldItem == newItem
        }
    }

    class CoverViewHolder(
        itemView: View,
        private val onCoverClick: (ChangeBookCoverRecommendUiState) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val coverImage: ImageView = itemView.findViewById(R.id.ivRecommendCover)
        private val titleView: TextView = itemView.findViewById(R.id.tvDefaultRecommendCoverTitle)
        private val placeholderView: View = itemView.findViewById(R.id.viewRecommendCoverPlaceholder)
        private val loadingIndicator: CircularProgressIndicator = itemView.findViewById(R.id.recommendCoverLoadingIndicator)

        init {
            // The announced option number follows the row's current position, even after a move without rebind.
            itemView.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // The label is rebuilt each time node info is requested, so it uses the
                    // position at that moment. Position 0 is announced as option 1.
                    info.contentDescription = host.context.getString(
                        com.solviria.app.resource.R.string.str_a11y_cover_option,
                        bindingAdapterPosition + 1
                    )
                }
            }
        }

        fun bind(item: ChangeBookCoverRecommendUiState) {
            // The plain contentDescription holds the position from bind time. The delegate above
            // replaces it whenever accessibility asks for node info.
            itemView.contentDescription = itemView.context.getString(
                com.solviria.app.resource.R.string.str_a11y_cover_option,
                bindingAdapterPosition + 1
            )
            coverImage.visibility = if (item.isLoading) View.GONE else View.VISIBLE
            placeholderView.visibility = if (item.isLoading) View.VISIBLE else View.GONE
            loadingIndicator.visibility = if (item.isLoading) View.VISIBLE else View.GONE
            titleView.text = item.title
            titleView.setTextColor(itemView.context.getColor(item.defaultCoverTitleColor))
            // The title shows only for a ready row whose cover has no image, where it serves as
            // the default cover text.
            titleView.visibility = if (!item.isLoading && !item.cover.hasImage()) View.VISIBLE else View.GONE
            if (!item.isLoading) {
                // No image is loaded while the row is loading, because coverImage is hidden.
                ViewBindings.loadImage(coverImage, item.cover, titleView)
            }
            // The listener is set again on every bind so that it captures the row's current item
            // rather than a recycled one.
            itemView.throttleClick { onItemClicked(item) }
        }

        private fun onItemClicked(item: ChangeBookCoverRecommendUiState) {
            // The check uses the item captured at bind time, so clicks are ignored until a rebind
            // with a ready item.
            if (!item.isLoading) {
                onCoverClick(item)
            }
        }
    }
}
