/*
 * A one-row section title adapter shows a single title string, with an arrow and a click action
 * when one is given. The row can be hidden by swapping its data for an empty list. bindItem sets
 * up accessibility in one of two ways. It either hides the row and all of its children from
 * accessibility services, or keeps the row reachable while removing its collection item info. In
 * the second case, when the row gains accessibility focus, it posts an extra scroll so that more
 * of the next item shows.
 */
package app.home.adapter

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding2.BindingListAdapter
import app.binding3.ItemImageTitleBinding
import com.solviria.app.core.R

class ArrowTitleItem(
    private val title: String,
    private val paddingTop: Int = -1,
    private val hideFromAccessibility: Boolean = false,
    private val onClickAction: (() -> Unit)? = null,
) : BindingListAdapter<String, ItemImageTitleBinding>(com.solviria.app.R.layout.item_home_section_arrow_title) {

    /**
     * Records whether the adapter currently holds the title. It is set true in init after the
     * first setData, so setSectionVisible can skip calls that ask for the state it already has.
     */
    private var visible = false

    init {
        setData(listOf(title))
        visible = true
    }

    /**
     * Fixed view type 304 for the single title row, distinct from the 301, 400 to 403 and 500
     * values used in this package.
     */
    override fun getItemViewType(position: Int): Int = 304

    override fun bindItem(binding: ItemImageTitleBinding, item: String, position: Int) {
        val hasClick = onClickAction != null

        // 无障碍：不宣告 CollectionItemInfo
        if (hideFromAccessibility) {
            // Clears any delegate, then hides the row and every descendant from accessibility
            // services.
            ViewCompat.setAccessibilityDelegate(binding.root, null)
            ViewCompat.setImportantForAccessibility(binding.root, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        } else {
            ViewCompat.setImportantForAccessibility(binding.root, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES)
            // A new delegate is installed on each bind. It drops the collection item info the row
            // would otherwise report, and it reacts when the row receives accessibility focus.
            ViewCompat.setAccessibilityDelegate(binding.root, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.setCollectionItemInfo(null)
                }

                override fun sendAccessibilityEvent(host: View, eventType: Int) {
                    super.sendAccessibilityEvent(host, eventType)
                    if (eventType == android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        // Posted so the scroll runs on a later message-queue turn, after the focus
                        // event has been dispatched; scrollPastHeader reads positions fresh at
                        // that point.
                        host.post { scrollPastHeader(host) }
                    }
                }
            })
        }

        binding.title.text = item
        // The arrow shows only when a click action exists.
        binding.arrowIv.visibility = if (hasClick) View.VISIBLE else View.GONE

        // The default of -1 keeps the layout's own top padding; a value of 0 or more replaces it.
        if (paddingTop >= 0) {
            binding.root.updatePadding(top = paddingTop)
        }

        // With no action, the row is neither clickable nor focusable, and the listener below then
        // invokes nothing because onClickAction is null.
        binding.root.isClickable = hasClick
        binding.root.isFocusable = hasClick

        binding.root.setOnClickListener { onClickAction?.invoke() }

        // The binding gets a lifecycle owner only when the view's context is a LifecycleOwner;
        // otherwise it gets null.
        binding.lifecycleOwner = binding.root.context as? LifecycleOwner
        binding.executePendingBindings()
    }

    /**
     * Showing restores the one-title list, and hiding sets an empty list so the adapter
     * contributes no rows. Asking for the current state does nothing.
     */
    fun setSectionVisible(show: Boolean) {
        if (visible == show) return
        visible = show
        if (show) {
            setData(listOf(title))
        } else {
            setData(emptyList())
        }
    }

    /**
     * 额外滚动使 header 下方第一本书完整可见。
     */
    private fun scrollPastHeader(host: View) {
        // Scrolls only when host is a direct child of a RecyclerView laid out by a
        // GridLayoutManager; in any other case it returns without scrolling.
        val rv = host.parent as? RecyclerView ?: return
        val lm = rv.layoutManager as? GridLayoutManager ?: return
        val headerAdapterPos = rv.getChildAdapterPosition(host)
        if (headerAdapterPos == RecyclerView.NO_POSITION) return

        // The item at the next adapter position is the one to reveal. Nothing happens when the
        // header is the last item.
        val firstBookAdapterPos = headerAdapterPos + 1
        if (firstBookAdapterPos >= (rv.adapter?.itemCount ?: 0)) return

        // The dp_128 size in pixels serves two roles: it caps the part of the child that must fit,
        // and it is the scroll amount when the child is not laid out.
        var doubleBookHeight = host.resources.getDimensionPixelSize(R.dimen.dp_128)
        val firstBookChild = lm.findViewByPosition(firstBookAdapterPos)
        if (firstBookChild != null) {
            val rvBottom = rv.height - rv.paddingBottom
            // Example: RecyclerView height 1000 with bottom padding 0, child top 900, dp_128 = 256
            // px, child height 400. Then childBottom = 900 + 256 = 1156, so the scroll is 156. A
            // child that already fits gives 0.
            val childBottom = lm.getDecoratedTop(firstBookChild) +
                    doubleBookHeight.coerceAtMost(lm.getDecoratedMeasuredHeight(firstBookChild))
            doubleBookHeight = (childBottom - rvBottom).coerceAtLeast(0)
        }

        // If the child view was not found, the full dp_128 pixel amount is scrolled.
        if (doubleBookHeight > 0) {
            rv.scrollBy(0, doubleBookHeight)
        }
    }
}
