/*
 * Shows a one-row import header bound to the home view model and, for screen-reader users, scrolls
 * the surrounding grid list when the header text gains accessibility focus. Each holder's row view
 * gets a delegate that drops collection-item info. Each bind installs a focus listener on the text
 * view, and focus posts scrollToNextItem. That method walks up to the row, finds the next adapter
 * position and scrolls just enough to expose part of that row.
 */
package app.home.adapter

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding2.BindingListAdapter
import app.binding3.HomeTextBinding
import com.solviria.app.R
import com.solviria.app.core.R as CoreR
import com.solviria.app.page.home.HomeViewModel

class ImportHeaderAdapter(private val homeViewModel: HomeViewModel) :
    BindingListAdapter<String, HomeTextBinding>(R.layout.item_home_import_header) {

    init {
        // Seeds exactly one item so the header row exists; bindItem never reads the item value,
        // only the view model.
        setData(listOf(""))
    }

    /**
     * Every position reports the same fixed view type.
     */
    override fun getItemViewType(position: Int): Int = 302

    override fun onViewHolderCreated(holder: BindingViewHolder) {
        super.onViewHolderCreated(holder)
        // Set once per holder; clearing collection-item info keeps the screen reader from
        // announcing a list position for this row.
        ViewCompat.setAccessibilityDelegate(holder.itemView, ClearCollectionItemDelegate())
    }

    override fun bindItem(binding: HomeTextBinding, item: String, position: Int) {
        binding.setLifecycleOwner(binding.root.context as? LifecycleOwner)
        binding.viewModel = homeViewModel
        binding.executePendingBindings()

        ViewCompat.setAccessibilityDelegate(binding.textView, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
            }

            override fun sendAccessibilityEvent(host: View, eventType: Int) {
                super.sendAccessibilityEvent(host, eventType)

                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    // Posted so the scroll runs after the focus event has been dispatched rather
                    // than inside it.
                    host.post { onHeaderClick(host) }
                }
            }
        })
    }

    private fun onHeaderClick(view: View) {
        scrollToNextItem(view)
    }

    private class ClearCollectionItemDelegate : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat,
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // 清除 collectionItemInfo
            info.setCollectionItemInfo(null)
        }
    }

    private fun scrollToNextItem(host: View) {
        // Assumes the text view sits three levels below the row view that is a direct child of the
        // RecyclerView; any other nesting, or a layout manager that is not a GridLayoutManager,
        // makes this a no-op.
        val view = host.parent?.parent?.parent as? View ?: return
        val recyclerView = view.parent as? RecyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val position = recyclerView.getChildAdapterPosition(view)
        val nextPosition = position + 1
        if (position == RecyclerView.NO_POSITION || nextPosition >= (recyclerView.adapter?.itemCount
                ?: 0)
        ) {
            return
        }

        val nextTop = host.resources.getDimensionPixelSize(CoreR.dimen.dp_80)
        val nextItemView = layoutManager.findViewByPosition(nextPosition)
        val targetScrollDy = if (nextItemView != null) {
            val visibleBottom = recyclerView.height - recyclerView.paddingBottom
            val nextTopInContent = layoutManager.getDecoratedTop(nextItemView)
            // Scrolls until the next row's top is dp_80 above the visible bottom. Example: height
            // 2000, bottom padding 0, next top 1950 and dp_80 = 240 px give 1950 + 240 - 2000 =
            // 190. A negative result means enough is already shown, so it clamps to 0.
            val dyToAlignNextTop = nextTopInContent + nextTop - visibleBottom
            dyToAlignNextTop.coerceAtLeast(0)
        } else {
            // The next row is not laid out yet, so the list scrolls by the full dp_80 amount.
            nextTop
        }
        if (targetScrollDy > 0) {
            recyclerView.scrollBy(0, targetScrollDy)
        }
    }
}
