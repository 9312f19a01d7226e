/*
 * Shows bookmarks in a RecyclerView as a flat list that mixes section headers with swipeable
 * bookmark cards. setItems swaps in a new list and redraws every row. The entry at each position
 * picks the view type, which picks the layout and holder, and bind fills in the text and the click
 * handlers that pass the bookmark back. Each inflated row gets an accessibility delegate, as do
 * its card, delete icon and header text. The delegate hides list position info and, when a row
 * near the bottom gains accessibility focus, scrolls so the next row shows.
 */
package app.reader.bookmark

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.synerel.list.view.SwipeMenuView

class BookmarkListAdapter(
    private val onItemClick: (ReaderBookmark) -> Unit,
    private val onDeleteClick: (ReaderBookmark) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<BookmarkListUiState> = emptyList()

    /**
     * This is true only when position 0 holds a bookmark entry, so an empty list or a leading
     * header gives false.
     */
    fun isFirstPositionItem(position: Int): Boolean {
        return position == 0 && items.getOrNull(position) is BookmarkListUiState.Item
    }

    /**
     * The adapter keeps the caller's list itself rather than a copy, and with no diff every
     * visible row rebinds.
     */
    fun setItems(newItems: List<BookmarkListUiState>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The when is exhaustive over the sealed subtypes, so adding a subtype means adding a branch
     * here.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is BookmarkListUiState.Section -> VIEW_TYPE_SECTION
            is BookmarkListUiState.Item -> VIEW_TYPE_ITEM
        }
    }

    /**
     * These casts hold only while the entry at this position has the same type that was used to
     * create the holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SectionViewHolder -> holder.bind(items[position] as BookmarkListUiState.Section)
            is ItemViewHolder -> holder.bind(items[position] as BookmarkListUiState.Item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than the section type inflates a bookmark card.
        return if (viewType == VIEW_TYPE_SECTION) {
            val view = inflater.inflate(R.layout.item_dialog_bookmark_section, parent, false)
            installAccessibilityDelegate(view)
            SectionViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_dialog_bookmark_card, parent, false)
            installAccessibilityDelegate(view)
            ItemViewHolder(view)
        }
    }

    private inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val chapterTv: TextView = itemView.findViewById(R.id.chapterTv)

        init {
            // The header text gets its own delegate, so it too drops collection info and can
            // trigger the bottom scroll.
            installAccessibilityDelegate(chapterTv)
        }

        fun bind(section: BookmarkListUiState.Section) {
            chapterTv.text = section.title
        }
    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val swipeMenuView: SwipeMenuView = itemView.findViewById(R.id.swipeMenuView)
        private val cardView: MaterialCardView = itemView.findViewById(R.id.bookmarkCardView)
        private val secondaryTv: TextView = itemView.findViewById(R.id.secondaryTv)
        private val timeTv: TextView = itemView.findViewById(R.id.timeTv)
        private val deleteIv: AppCompatImageView = itemView.findViewById(R.id.deleteIv)

        init {
            // The card and delete icon each get the delegate, so focusing either one can trigger
            // the bottom scroll.
            installAccessibilityDelegate(cardView)
            installAccessibilityDelegate(deleteIv)
        }

        fun bind(item: BookmarkListUiState.Item) {
            // Rebinding a recycled row starts with its swipe menu scrolled shut, so it carries no
            // state from an earlier bookmark.
            swipeMenuView.resetScroll()
            secondaryTv.text = item.secondaryText.orEmpty()
            timeTv.text = item.timeText
            // The click handler is set again on each bind, so it captures this row's current
            // bookmark.
            cardView.throttleClick { onItemClick(item.bookmark) }
            deleteIv.throttleClick {
                onDeleteClick(item.bookmark)
                // After the delete callback runs, the swipe menu on this row closes.
                swipeMenuView.closeMenu()
            }
        }
    }

    // Hides collection position info and keeps the focused row clear of the bottom edge
    private fun installAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(
            view,
            object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // Clearing the collection item info leaves out the row and column position
                    // that accessibility services could report.
                    info.setCollectionItemInfo(null)
                }

                override fun sendAccessibilityEvent(host: View, eventType: Int) {
                    super.sendAccessibilityEvent(host, eventType)
                    // Only accessibility focus triggers the scroll; every other event passes
                    // through unchanged.
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        scrollItemAboveBottom(host)
                    }
                }
            }
        )
    }

    // When the focused row is at or past the last fully visible one, scrolls so the next row shows at the bottom
    private fun scrollItemAboveBottom(host: View) {
        // The walk goes up through parents because the host may be a child view rather than the
        // row root, and nothing scrolls if no RecyclerView encloses it.
        val recyclerView = generateSequence<ViewParent>(host.parent) { (it as? View)?.parent }
            .firstOrNull { it is RecyclerView } as? RecyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val holder = recyclerView.findContainingViewHolder(host) ?: return
        val position = holder.bindingAdapterPosition
        // Nothing happens on NO_POSITION, or on the last row, since there is no next row to
        // reveal.
        if (position == RecyclerView.NO_POSITION || position >= itemCount - 1) return
        val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
        // For example, focus at 5 with 7 as the last fully visible row returns here, while focus
        // at 7 with last visible 7 goes on to scroll.
        if (position < lastVisible) return
        val itemHeight = layoutManager.getDecoratedMeasuredHeight(holder.itemView)
        val availableBottom = recyclerView.height - recyclerView.paddingBottom
        // For example, with height 1000, bottom padding 40 and item height 200, availableBottom is
        // 960 and the offset is 760. An item taller than the space floors the offset at the top
        // padding.
        val topOffset = (availableBottom - itemHeight).coerceAtLeast(recyclerView.paddingTop)
        // The focused row's height stands in for the next row's height when placing the next row.
        layoutManager.scrollToPositionWithOffset(position + 1, topOffset)
    }

    companion object {
        /**
         * These are the codes that getItemViewType returns and onCreateViewHolder checks.
         */
        private const val VIEW_TYPE_SECTION = 1
        private const val VIEW_TYPE_ITEM = 2
    }
}
