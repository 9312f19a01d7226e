/*
 * Shows one home-page row holding a horizontal list of books to resume reading. The outer adapter
 * has either one item, the HomeViewModel, or none, as setShown decides. Binding that item builds
 * the inner adapter once, or reuses it, and replays any list given earlier to submitList.
 * submitList and updateItem pass data on to the inner adapter, which exists only after the first
 * bind. Two accessibility delegates hide the list's collection info and, when an item gains
 * accessibility focus, scroll so the following item comes into view.
 */
package app.home.adapter

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate
import app.binding.LayoutBindingAdapter
import app.binding2.BindingListAdapter
import app.binding3.HomeBinding
import app.log.ReaderLogger
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.reader.widget.SpacingItemDecoration
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import ui.list.BaseViewHolder

class ResumeReadingBarAdapter constructor(
    private val homeVM: HomeViewModel,
) : BindingListAdapter<HomeViewModel, HomeBinding>(R.layout.item_home_section_resume_reading_bar) {

    /**
     * Created on the first bind and reused by later binds, so its items survive a rebind; until
     * then submitList only stores dataList and updateItem does nothing.
     */
    private var bgAdapter: LayoutBindingAdapter<HomeAllBookUiState>? = null

    /**
     * Last list given to submitList, kept so a bind that comes later can still fill the inner
     * adapter.
     */
    private var dataList: List<HomeAllBookUiState>? = null

    // 是否显示继续阅读部分
    private var isShown: Boolean = false

    override fun getItemViewType(position: Int): Int {
        return 300;
    }

    /**
     * Starts with the view model as the single item, which matches isShown being true.
     */
    init {
        setData(listOf(homeVM))
        isShown = true
    }

    override fun bindItem(binding: HomeBinding, item: HomeViewModel, position: Int) {
        val context = binding.root.context
        binding.lifecycleOwner = (context as? LifecycleOwner)
        binding.viewModel = item
        binding.executePendingBindings()
        initRecyclerView(binding)
    }

    private fun initRecyclerView(binding: HomeBinding) {
        val context = binding.root.context
        binding.myLibraryRecyclerView.itemAnimator = null
        ViewCompat.setAccessibilityDelegate(
            binding.myLibraryRecyclerView,
            ResumeBarAccessibilityDelegate(binding.myLibraryRecyclerView),
        )
        // On the first bind the extension sets the horizontal layout manager and builds the inner
        // adapter; later binds only give the view a fresh horizontal LinearLayoutManager.
        if (bgAdapter == null) {
            bgAdapter = binding.myLibraryRecyclerView.setLinearLayoutManagerWithScrollControl(RecyclerView.HORIZONTAL).setupHeaderFooterAdapter<HomeAllBookUiState>(false) {
                configure(R.layout.item_home_resume_reading, 16)
                setOnConvert {
                    bindItemAccessibility(this, it)
                }
            }
        } else {
            binding.myLibraryRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }
        // Without this guard each rebind would add another spacing decoration and widen the gaps.
        if (binding.myLibraryRecyclerView.itemDecorationCount == 0) {
            binding.myLibraryRecyclerView.addItemDecoration(
                SpacingItemDecoration(
                    context.resources.getDimension(com.solviria.app.core.R.dimen.dp_12).toInt(),
                    RecyclerView.HORIZONTAL
                )
            )
        }
        binding.myLibraryRecyclerView.adapter = bgAdapter
        // Replays dataList when submitList ran before the inner adapter had items, e.g. before the
        // first bind; an adapter that already has items is left as is.
        if (!dataList.isNullOrEmpty() && bgAdapter!!.itemCount < 1) {
            bgAdapter!!.setItems(dataList!!.toMutableList())
            ReaderLogger.debug("ResumeReadingBarAdapter", "initRecyclerView:22222")
        }
        ReaderLogger.debug("ResumeReadingBarAdapter", "initRecyclerView")
    }

    private fun bindItemAccessibility(holder: BaseViewHolder, item: HomeAllBookUiState) {
        ViewCompat.setAccessibilityDelegate(
            holder.itemView,
            ResumeItemAccessibilityDelegate(this),
        )
    }

    /**
     * Returns without scrolling when the host has no RecyclerView parent with a
     * LinearLayoutManager, has no adapter position or is the last item. It also returns when the
     * host comes before the last completely visible position, since the next item is then fully
     * shown.
     */
    private fun scrollHostIntoView(host: View) {
        val recyclerView = host.parent as? RecyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val adapterPosition = recyclerView.getChildAdapterPosition(host)
        val itemCount = recyclerView.adapter?.itemCount ?: return
        val hostPosition = if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= itemCount - 1) {
            return
        } else {
            adapterPosition
        }
        val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        if (hostPosition < lastVisiblePosition) {
            return
        }
        // With width 1080, paddingEnd 48 and a 300 px host the offset is 732; a host wider than
        // that space gives a negative value, so paddingLeft is used.
        val hostWidth = layoutManager.getDecoratedMeasuredWidth(host)
        val offset = maxOf(
            recyclerView.width - recyclerView.paddingEnd - hostWidth,
            recyclerView.paddingLeft,
        )
        layoutManager.scrollToPositionWithOffset(hostPosition + 1, offset)
    }

    /**
     * Reports the row as a plain ViewGroup with no item count, index range or collection info, so
     * accessibility services get no list position from it.
     */
    class ResumeBarAccessibilityDelegate(
        recyclerView: RecyclerView,
    ) : RecyclerViewAccessibilityDelegate(recyclerView) {
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            super.onInitializeAccessibilityEvent(host, event)
            event.className = ViewGroup::class.java.name
            event.itemCount = 0
            event.fromIndex = RecyclerView.NO_POSITION
            event.toIndex = RecyclerView.NO_POSITION
        }

        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.className = ViewGroup::class.java.name
            info.setCollectionInfo(null)
        }
    }

    /**
     * Clears each item's collection info to match the row delegate, and on accessibility focus
     * posts scrollHostIntoView so it runs after the event is sent.
     */
    class ResumeItemAccessibilityDelegate(
        private val owner: ResumeReadingBarAdapter,
    ) : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.setCollectionItemInfo(null)
        }

        override fun sendAccessibilityEvent(host: View, eventType: Int) {
            super.sendAccessibilityEvent(host, eventType)
            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                host.post { owner.scrollHostIntoView(host) }
            }
        }
    }

    fun submitList(dataList: List<HomeAllBookUiState>) {
        this.dataList = dataList
        bgAdapter?.setItems(dataList.toMutableList())
        ReaderLogger.debug("ResumeReadingBarAdapter", "initRecyclerView:3333")
    }

    /**
     * Returns early when nothing changes; otherwise the outer list becomes the view model alone or
     * empty, which shows or removes the whole row.
     */
    fun setShown(show: Boolean) {
        if (this.isShown == show) return
        this.isShown = show
        if (show) {
            setData(listOf(homeVM))
        } else {
            setData(emptyList())
        }
    }

    fun updateItem(
        updateData: HomeAllBookUiState,
        comparator:(HomeAllBookUiState) -> Boolean,
        payload: String?
    ) {
        bgAdapter?.updateItem(updateData, comparator, payload)
    }

    companion object
}
