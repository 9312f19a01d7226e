package com.solviria.app.reader.widget

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.reader.bookmark.BookmarkListAdapter
import app.reader.bookmark.BookmarkListBuilder
import app.reader.databinding.CatalogueSheetBinding
import com.airbnb.lottie.LottieAnimationView
import com.solviria.app.reader.R
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import treenode.TreeNode
import com.solviria.app.core.R as CoreR
import com.solviria.app.resource.R as ResR

/**
 * Table of contents and bookmarks of the open book, as a bottom sheet with two tabs. Picking a
 * chapter or a bookmark hands it to the [Listener] (the reader jumps there) and closes the sheet;
 * in online mode a chapter first loads (its row shows a spinner) and the sheet closes once the
 * navigation state says it succeeded.
 */
class CatalogueDialog : DialogFragment() {

    /** Called with the chosen chapter or bookmark; the host navigates. */
    interface Listener {
        fun onLinkSelected(link: Link?)
        fun onBookmarkSelected(bookmark: ReaderBookmark)
    }

    val logTag = "CatalogueDialog"
    val viewModel: ReaderViewModel by activityViewModels()
    lateinit var binding: CatalogueSheetBinding

    /** Maps a TTS playing locator to its table-of-contents link; set by the host. */
    var resolver: ((Locator) -> Link?)? = null

    private var listener: Listener? = null
    private var chapters: List<Link> = emptyList()
    private var pageLabels: Map<String, String> = emptyMap()
    private var catalogueAdapter: CatalogueTreeAdapter? = null
    private val bookmarkAdapter = BookmarkListAdapter(
        onItemClick = { bookmark ->
            listener?.onBookmarkSelected(bookmark)
            dismiss()
        },
        onDeleteClick = { bookmark -> viewModel.deleteBookmark(bookmark) }
    )
    private val proxy = ViewModelProxy()

    private var rootNode: TreeNode<Link>? = null
    private var currentIndex = -1
    private var searching = false
    private var currentLink: Link? = null
    private var chapterKey: String? = null
    private var lastNavId: Long? = null
    private var scrollingIndex = -1
    private var showingBookmarks = false

    /** Reader view model flows, as this dialog reads them. */
    inner class ViewModelProxy {
        fun onlineNavigationState(): StateFlow<OnlineChapterNavigationState?> = viewModel.onlineChapterNavigationState
        fun isOnlineMode(): Boolean = viewModel.hasOpenBookSession()
        fun catalogueLoading(): Flow<Boolean> = viewModel.onlineChapterNavigationState
            .map { it?.status == OnlineChapterNavigationState.Status.LOADING }
        fun refreshFlag(): Flow<Boolean> = viewModel.currentLinkFlow.map { it != null }
        fun currentLink(): StateFlow<Link?> = viewModel.currentLinkFlow
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, CoreR.style.BottomDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.catalogue_dialog, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recreated without a host (process death): the chapters are gone, so close.
        if (savedInstanceState != null && chapters.isEmpty()) {
            dismissAllowingStateLoss()
            return
        }
        binding.cancelLayout.setOnClickListener { dismiss() }
        binding.catalogueList.layoutManager = LinearLayoutManager(requireContext())
        binding.bookmarkList.layoutManager = LinearLayoutManager(requireContext())
        binding.bookmarkList.adapter = bookmarkAdapter
        binding.bookmarkList.addItemDecoration(ItemOffsetDecoration(this))
        binding.catalogueTabView.setOnClickListener { showTab(bookmarks = false) }
        binding.bookmarkTabView.setOnClickListener { showTab(bookmarks = true) }
        reloadCatalogue()
        showTab(bookmarks = false)

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { BookmarksObserver(this@CatalogueDialog).observe() }
                launch { TtsPlayingLinkObserver(this@CatalogueDialog).observe() }
                launch { observeLinkSelection(this@CatalogueDialog) }
                launch { observeLoadingState(this@CatalogueDialog) }
                launch { observeFlag(this@CatalogueDialog) }
                launch { observeFenviRia(this@CatalogueDialog) }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun showTab(bookmarks: Boolean) {
        showingBookmarks = bookmarks
        binding.catalogueListContainer.visibility = if (bookmarks) View.GONE else View.VISIBLE
        binding.bookmarkListContainer.visibility = if (bookmarks) View.VISIBLE else View.GONE
        binding.catalogueTabView.isSelected = !bookmarks
        binding.bookmarkTabView.isSelected = bookmarks
        updateEmptyStateProxy()
    }

    // --- catalogue ------------------------------------------------------------------------------

    fun getChapters(): List<Link> = chapters

    internal fun getCatalogueAdapter(): CatalogueTreeAdapter? = catalogueAdapter

    fun getBookmarkAdapterProxy(): BookmarkListAdapter = bookmarkAdapter

    fun getViewModelProxy(): ViewModelProxy = proxy

    fun getListener(): Listener? = listener

    /** Page label shown on a chapter row; empty when the host gave none for its href. */
    fun getPageLabel(link: Link?): String = link?.href?.toString()?.let { pageLabels[it] }.orEmpty()

    /** Rebuilds the tree from [chapters], keeping the selection on the current link. */
    fun reloadCatalogue() {
        if (!::binding.isInitialized) return
        val roots = TreeNode.build(chapters, { it.children })
        catalogueAdapter = CatalogueTreeAdapter(requireContext(), roots, this, R.layout.catalogue_item)
        binding.catalogueList.adapter = catalogueAdapter
        currentLink?.let { link ->
            expandToTargetProxy(roots, link)
            catalogueAdapter?.refresh()
            currentIndex = catalogueAdapter?.indexOfData(link) ?: -1
        }
        updateEmptyStateProxy()
    }

    /** Expands every ancestor of [target] so its row is visible; true when found under [nodes]. */
    fun expandToTargetProxy(nodes: List<TreeNode<Link>>?, target: Link): Boolean {
        nodes ?: return false
        for (node in nodes) {
            if (node.data == target) return true
            if (expandToTargetProxy(node.children, target)) {
                node.isExpanded = true
                return true
            }
        }
        return false
    }

    fun setRootNode(node: TreeNode<Link>?) {
        rootNode = node
    }

    fun getCurrentIndex(): Int = currentIndex

    fun setCurrentIndexRaw(index: Int) {
        currentIndex = index
    }

    /** Moves the selection, rebinding the old and the new row. */
    fun setCurrentIndexProxy(index: Int) {
        val old = currentIndex
        currentIndex = index
        notifyRowsChangedProxy(old, index)
    }

    fun notifyRowsChangedProxy(vararg positions: Int) {
        positions.filter { it >= 0 }.distinct().forEach { catalogueAdapter?.notifyItemChanged(it) }
    }

    fun isSearching(): Boolean = searching

    fun setSearching(value: Boolean) {
        searching = value
    }

    fun getCurrentLink(): Link? = currentLink

    fun setTtsPlayingLink(link: Link?) {
        if (currentLink == link) return
        currentLink = link
        notifyCurrentLinkChangedProxy()
    }

    fun notifyCurrentLinkChangedProxy() {
        catalogueAdapter?.notifyDataSetChanged()
    }

    fun getChapterKey(): String? = chapterKey

    fun setChapterKey(key: String?) {
        chapterKey = key
    }

    fun setLastNavId(id: Long?) {
        lastNavId = id
    }

    fun setScrollingIndex(index: Int) {
        scrollingIndex = index
    }

    fun selectTreeNodeProxy(node: TreeNode<Link>) {
        rootNode = node
        currentIndex = catalogueAdapter?.indexOfData(node.data ?: return) ?: currentIndex
    }

    /**
     * Online chapter loads: a newer state for the chapter being loaded either closes the sheet
     * (succeeded) or clears the spinner (failed or cancelled).
     */
    fun handleNavigationStateProxy(state: OnlineChapterNavigationState) {
        val key = chapterKey ?: return
        if (state.chapterUrl != key || state.requestId == lastNavId) return
        when (state.status) {
            OnlineChapterNavigationState.Status.LOADING -> Unit
            OnlineChapterNavigationState.Status.SUCCEEDED -> {
                chapterKey = null
                currentIndex = scrollingIndex
                dismissAllowingStateLoss()
            }
            OnlineChapterNavigationState.Status.FAILED, OnlineChapterNavigationState.Status.CANCELLED -> {
                chapterKey = null
                notifyRowsChangedProxy(scrollingIndex)
            }
        }
    }

    fun updateEmptyStateProxy() {
        if (!::binding.isInitialized) return
        val empty = if (showingBookmarks) bookmarkAdapter.itemCount == 0 else (catalogueAdapter?.itemCount ?: 0) == 0
        binding.emptyLayout.visibility = if (empty) View.VISIBLE else View.GONE
        binding.emptyTitleText.setText(
            if (showingBookmarks) ResR.string.str_reader_bookmark_empty else ResR.string.str_reader_catalogue_empty
        )
    }

    /** Keeps the fast-scroll thumb at the list's scroll fraction. */
    fun updateFastScrollProxy() {
        val list = binding.catalogueList
        val range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent()
        val track = binding.catalogueFastScrollTrack.height - binding.catalogueFastScrollThumb.height
        binding.catalogueFastScrollThumb.translationY =
            if (range <= 0 || track <= 0) 0f else track * list.computeVerticalScrollOffset().toFloat() / range
    }

    fun setupItemAccessibilityProxy(view: View) {
        ViewCompat.setAccessibilityDelegate(view, object : androidx.core.view.AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.setCollectionItemInfo(null)
            }
        })
    }

    /** Indents a row by its depth in the tree. */
    fun applyIndentProxy(view: View, level: Int) {
        val step = resources.getDimensionPixelSize(CoreR.dimen.dp_16)
        view.setPaddingRelative(step * (level + 1), view.paddingTop, view.paddingEnd, view.paddingBottom)
    }

    fun playAnimationProxy(view: LottieAnimationView) {
        if (!view.isAnimating) view.playAnimation()
    }

    // --- bookmarks ------------------------------------------------------------------------------

    /** Rereads the bookmarks from the view model and regroups them by chapter. */
    fun updateBookmarks() {
        if (!::binding.isInitialized) return
        val bookmarks = viewModel.bookmarks.value
        val publication = runCatching { viewModel.getRepositoryInfo().publication }.getOrNull()
        bookmarkAdapter.setItems(
            BookmarkListBuilder.buildItems(requireContext(), bookmarks, viewModel.getBookmarkType(), publication)
        )
        binding.bookmarkCountText.text = getString(ResR.string.str_reader_bookmark_count) + " " + bookmarks.size
        updateEmptyStateProxy()
    }

    companion object {
        const val TAG = "CatalogueDialog"

        fun newInstance(
            chapters: List<Link>,
            listener: Listener,
            currentLink: Link? = null,
            pageLabels: Map<String, String> = emptyMap(),
        ): CatalogueDialog = CatalogueDialog().apply {
            this.chapters = chapters
            this.listener = listener
            this.currentLink = currentLink
            this.pageLabels = pageLabels
        }
    }
}
