/*
 * Supplies one home-page row holding a promotional banner carousel driven by HomeViewModel. Two
 * observers in init refresh the whole row when showBanner or selectionFlow changes. getItemCount
 * hides the row unless showBanner is true, and bindItem sets the row's top margin from
 * selectionFlow. One lazily created PromoBannerAdapter is shared by setBanners, which feeds it
 * page data, and by the page-change listener, which maps a selected position back to its item for
 * the view model. Accessibility delegates strip list and page counts from the carousel, and
 * auto-scrolling is off while touch exploration is on.
 */
package app.home.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate
import app.binding2.BindingListAdapter
import app.ui.state.HomeBannerItemUiState
import banner.PromoBannerAdapter
import com.solviria.app.R
import app.binding3.ItemHomeSectionBannerBinding
import com.solviria.app.page.home.HomeViewModel
import com.youth.banner.listener.OnPageChangeListener

/**
 * 首页：banner
 */
class BannerSection(
    private val homeVM: HomeViewModel,
    private val lifecycleOwner: LifecycleOwner
) : BindingListAdapter<HomeViewModel, ItemHomeSectionBannerBinding>(R.layout.item_home_section_banner) {
    init {
        // Uses homeVM as the only item, so the section starts with one row; setSectionShown later
        // swaps between this list and an empty one.
        setData(listOf(homeVM))

        // Both observers are bound to lifecycleOwner, so they stop receiving updates once that
        // owner is destroyed.
        homeVM.showBanner.observe(lifecycleOwner) {
            onLiveFlagChanged(it)
        }
        // selectionFlow is turned into LiveData so it can be observed with the same owner as
        // showBanner.
        homeVM.selectionFlow.asLiveData().observe(lifecycleOwner) {
            onFlowFlagChanged(it)
        }
    }

    /**
     * The flag is ignored. The full refresh makes getItemCount reread showBanner and bindItem
     * reread selectionFlow, so only the current values matter.
     */
    private fun onLiveFlagChanged(flag: Boolean) {
        notifyDataSetChanged()
    }

    private fun onFlowFlagChanged(flag: Boolean) {
        notifyDataSetChanged()
    }

    /**
     * Created on first use, from setBanners or the first view holder, and reused by every holder,
     * so page data and the selection lookup refer to the same list.
     */
    private val bannerAdapter by lazy { createBannerAdapter() }

    private fun createBannerAdapter() = PromoBannerAdapter()

    /**
     * Marks the banner, its ViewPager2 and the pager's inner RecyclerView as not important for
     * accessibility. It gives the pager and the RecyclerView delegates that drop collection info,
     * so screen readers don't describe the carousel as a list with item counts.
     */
    private fun setupAccessibility(binding: ItemHomeSectionBannerBinding) {
        val viewPager2 = binding.banner.viewPager2

        // 设置 banner、ViewPager2 及其子 RecyclerView
        ViewCompat.setImportantForAccessibility(
            binding.banner,
            ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
        )
        ViewCompat.setImportantForAccessibility(
            viewPager2,
            ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
        )
        ViewCompat.setAccessibilityDelegate(viewPager2, PagerAccessibilityDelegate())

        // 设置内部 RecyclerView
        (viewPager2.getChildAt(0) as? RecyclerView)?.let { recyclerView ->
            ViewCompat.setImportantForAccessibility(
                recyclerView,
                ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
            )
            // The safe cast skips this step when the pager's first child isn't a RecyclerView;
            // ViewPager2 keeps its pages in such a child.
            ViewCompat.setAccessibilityDelegate(
                recyclerView,
                RecyclerAccessibilityDelegate(recyclerView)
            )
        }
    }

    // Delegate for ViewPager2
    private class PagerAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            super.onInitializeAccessibilityEvent(host, event)
            // Overwrites what super filled in, so events report a plain View with zero items and
            // an empty range (-1 to -1).
            event.className = View::class.java.name
            event.itemCount = 0
            event.fromIndex = -1
            event.toIndex = -1
        }

        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Clearing collection info after super keeps the node from being described as a list
            // or grid.
            info.className = View::class.java.name
            info.setCollectionInfo(null)
        }
    }

    // Delegate for internal RecyclerView
    private class RecyclerAccessibilityDelegate(recyclerView: RecyclerView) :
        RecyclerViewAccessibilityDelegate(recyclerView) {
        /**
         * Same event scrubbing as the pager delegate, applied on top of
         * RecyclerViewAccessibilityDelegate's defaults.
         */
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            super.onInitializeAccessibilityEvent(host, event)
            event.className = View::class.java.name
            event.itemCount = 0
            event.fromIndex = -1
            event.toIndex = -1
        }

        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.className = View::class.java.name
            info.setCollectionInfo(null)
        }
    }

    // Delegate for items
    private class ItemAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Clears the row's position within a collection, so it isn't announced as item N of a
            // list.
            info.setCollectionItemInfo(null)
        }
    }

    override fun onViewHolderCreated(holder: BindingViewHolder) {
        super.onViewHolderCreated(holder)
        val binding = holder.binding
        // 为每个 item 的根视图设置 delegate
        ViewCompat.setAccessibilityDelegate(holder.itemView, ItemAccessibilityDelegate())

        // 开启触摸浏览时关闭自动轮播
        val am =
            binding.root.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // Touch exploration on gives autoLoop false. A missing AccessibilityManager counts as off,
        // so the carousel still auto-scrolls.
        val autoLoop = !(am?.isTouchExplorationEnabled ?: false)

        with(binding.banner) {
            // Calls are chained on the banner, and setAdapter comes last, after the indicator and
            // listener are attached.
            isAutoLoop(autoLoop)
                .addBannerLifecycleObserver(lifecycleOwner)
                .setIndicator(binding.indicator, false)
                .addOnPageChangeListener(object : OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) = Unit
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) = Unit

                    override fun onPageSelected(position: Int) {
                        // Maps the selected page index back to its item in the shared adapter and
                        // passes it to the view model.
                        homeVM.onBannerSelected(bannerAdapter.getData(position))
                    }
                })
                .setAdapter(bannerAdapter)
        }

        setupAccessibility(binding)
    }

    override fun getItemCount(): Int {
        // A null showBanner also yields 0, so the row stays hidden until the flag is set to true.
        // Otherwise the count comes from the list given to setData, which is one item or none.
        return if (homeVM.showBanner.value == true) {
            super.getItemCount()
        } else {
            0
        }
    }

    /**
     * Fixed view type, distinct from the 100 used by SearchBarSection.
     */
    override fun getItemViewType(position: Int): Int = 200

    override fun bindItem(binding: ItemHomeSectionBannerBinding, item: HomeViewModel, position: Int) {
        binding.viewModel = item
        // Example: selectionFlow true gives a top margin of 0, and false gives dp_12, converted to
        // whole pixels.
        val bcResId = if (item.selectionFlow.value) {
            com.solviria.app.core.R.dimen.dp_0
        } else {
            com.solviria.app.core.R.dimen.dp_12
        }
        // Assumes the parent supplies margin layout params; any other type makes this cast throw.
        // Reassigning layoutParams applies the new margin.
        val params = binding.root.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = binding.root.resources.getDimensionPixelSize(bcResId)
        binding.root.layoutParams = params
    }

    fun setBanners(list: List<HomeBannerItemUiState>) {
        // Pages go straight to the shared banner adapter, and the row count is left unchanged.
        bannerAdapter.setDatas(list)
    }

    fun setSectionShown(show: Boolean) {
        // Hiding empties the list, so the row stays gone even while showBanner is true. Showing
        // restores the item, but per getItemCount the row still needs showBanner true.
        if (show) {
            setData(listOf(homeVM))
        } else {
            setData(emptyList())
        }
    }

}
