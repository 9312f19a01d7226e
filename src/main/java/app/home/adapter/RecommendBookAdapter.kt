/*
 * Renders the horizontal recommended-book cards. Each card is either a highlighted placeholder
 * that only shimmers and is hidden from accessibility, or a real book whose cover loads through
 * GlideImageLoader while a shimmer covers it. The item's selected flag is set once a cover loads,
 * which lets later binds show the cover straight away. Attaching a card restarts a visible shimmer
 * and detaching stops it. Accessibility focus on a card posts ensureNextVisible, which scrolls
 * this list so the next card shows; on the second-last card it also scrolls the outer list to the
 * reading-stats row.
 */
package app.home.adapter

import android.graphics.drawable.Drawable
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding2.BindingListAdapter
import app.binding3.ShimmerBinding
import app.ui.state.HomeRecommendBookUiState
import com.solviria.app.R
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.GlideImageLoader
import com.solviria.app.page.home.HomeViewModel

class RecommendBookAdapter(private val homeViewModel: HomeViewModel) :
    BindingListAdapter<HomeRecommendBookUiState, ShimmerBinding>(R.layout.item_home_recommend_book) {

    override fun bindItem(binding: ShimmerBinding, item: HomeRecommendBookUiState, position: Int) {
        if (item.highlighted) {
            // Placeholder cards drop any delegate and listener left from a previous bind of this
            // view, and hide their children from the screen reader too.
            ViewCompat.setAccessibilityDelegate(binding.container, null)
            binding.container.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            binding.shimmer.startShimmerAnimation()
            binding.shimmer.isVisible = true
            binding.cover.isVisible = false
            binding.container.setOnClickListener(null)
        } else {
            // Only the last card is visited before the view with id reading_stats_root; other
            // cards reset to NO_ID because views are reused across positions.
            binding.container.accessibilityTraversalBefore =
                if (position == itemCount - 1) R.id.reading_stats_root else View.NO_ID
            binding.container.accessibilityTraversalAfter = View.NO_ID

            binding.container.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            binding.container.contentDescription = item.recommendBook.title

            ViewCompat.setAccessibilityDelegate(
                binding.container,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat,
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.setCollectionItemInfo(null)
                    }

                    override fun sendAccessibilityEvent(host: View, eventType: Int) {
                        super.sendAccessibilityEvent(host, eventType)
                        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            host.post { onBookClick(host) }
                        }
                    }
                },
            )

            binding.container.throttleClick {
                // The item handles its own click through performClick.
                item.performClick()
            }

            // A selected item has already loaded its cover once, so it shows the cover without
            // shimmer.
            if (item.selected) {
                binding.cover.isVisible = true
                binding.shimmer.isVisible = false
            } else {
                binding.shimmer.startShimmerAnimation()
                binding.shimmer.isVisible = true
                binding.cover.isVisible = true
            }


            // For unselected items this hides the cover again, so only the shimmer shows until the
            // load succeeds.
            if (!item.selected) showCoverLoading(binding)
            GlideImageLoader.loadImage(
                context = binding.cover.context,
                imageResource = item.uiState.imageRes,
                imageView = binding.cover,
                placeholder = item.uiState.placeholder,
                error = item.uiState.placeholder,
                onLoadSuccess = {
                    showCoverLoaded(item, binding, it)
                },
            )
        }
    }

    private fun showCoverLoading(binding: ShimmerBinding) {
        binding.shimmer.startShimmerAnimation()
        binding.shimmer.isVisible = true
        binding.cover.isVisible = false
    }

    private fun showCoverLoaded(
        item: HomeRecommendBookUiState,
        binding: ShimmerBinding,
        drawable: Drawable?,
    ) {
        // Mutates the item so later binds of the same object take the selected branch.
        item.selected = true
        // 仅在图片加载成功后销毁shimmer
        binding.cover.isVisible = true
        binding.shimmer.isVisible = false
        binding.shimmer.stopShimmerAnimation()
    }

    override fun onViewAttachedToWindow(holder: BindingViewHolder) {
        // 开启shimmer动画
        if (holder.binding.shimmer.isVisible) {
            // Restarts only visible shimmers, since detaching stops every one.
            holder.binding.shimmer.startShimmerAnimation()
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: BindingViewHolder) {
        // 停止shimmer动画
        holder.binding.shimmer.stopShimmerAnimation()
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * 推荐书目获得无障碍焦点后推进滚动，保证下一本完整可见。
     * @param view 获得焦点的书目卡片视图
     */
    private fun onBookClick(view: View) {
        ensureNextVisible(view)
    }

    /**
     * 保证下一项完整可见，如果下一项未完全显示则滚动以显示完整内容。
     * @param host 用于定位父 `RecyclerView` 的卡片视图
     */
    private fun ensureNextVisible(host: View) {
        val recyclerView = host.parent as? RecyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        val clickPosition = recyclerView.getChildAdapterPosition(host)
        if (clickPosition == RecyclerView.NO_POSITION) return

        // 倒数第二项获得焦点时，外层列表滚动到阅读统计区域
        if (itemCount > 1 && clickPosition == itemCount - 2) {
            // On the second-last card, the outer list is also scrolled on to the reading-stats
            // row.
            preloadNextBooks(recyclerView)
        }

        // 最后一项无需滚动
        if (clickPosition >= itemCount - 1) return

        val lastFullyVisible = layoutManager.findLastCompletelyVisibleItemPosition()
        // Scrolls only when the focused card is at or past the last fully visible position. The
        // offset is the list width minus end padding minus this card's width, floored at the start
        // padding. Example: 1080 - 48 - 300 = 732, which is above a padding of 48, so the next
        // card is placed at offset 732.
        if (clickPosition >= lastFullyVisible) {
            val itemWidth = layoutManager.getDecoratedMeasuredWidth(host)
            val endOffset = recyclerView.width - recyclerView.paddingEnd - itemWidth
            val startOffset = recyclerView.paddingLeft
            val targetOffset = endOffset.coerceAtLeast(startOffset)
            layoutManager.scrollToPositionWithOffset(clickPosition + 1, targetOffset)
        }
    }

    /**
     * 在外层列表中滚动到当前区域之后的阅读统计区域。
     * @param recyclerView 推荐书目的横向列表
     */
    private fun preloadNextBooks(recyclerView: RecyclerView) {
        val cardView = recyclerView.parent as? View ?: return
        // The horizontal list's parent is the outer row, whose parent must be the outer
        // RecyclerView; any other nesting returns quietly.
        val rv = cardView.parent as? RecyclerView ?: return
        val layoutManager = rv.layoutManager as? LinearLayoutManager ?: return
        val currentPosition = rv.getChildAdapterPosition(cardView)
        val localAdapter = rv.adapter ?: return
        if (currentPosition == RecyclerView.NO_POSITION) return

        // Finds the first position after this row whose view type is 305, the value
        // ReadingStatsAdapter returns; without one, nothing scrolls.
        val nextPosition =
            (currentPosition + 1 until localAdapter.itemCount).firstOrNull { position ->
                localAdapter.getItemViewType(position) == 305
            } ?: return

        val writingStatsWidth = recyclerView.resources.getDimensionPixelSize(CoreR.dimen.dp_128)
        // Places the stats row dp_128 above the outer list's bottom, floored at its top padding.
        // Example: height 2000, bottom padding 0 and dp_128 = 384 px give an offset of 1616.
        val endOffset = rv.height - rv.paddingBottom - writingStatsWidth
        val startOffset = rv.paddingTop
        val targetOffset = endOffset.coerceAtLeast(startOffset)
        layoutManager.scrollToPositionWithOffset(nextPosition, targetOffset)
    }
}
