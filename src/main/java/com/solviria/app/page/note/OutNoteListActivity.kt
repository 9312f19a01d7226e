/*
 * Shows one book's notes and underlines as a searchable, chapter-grouped list with two tabs, a
 * selection mode, deletion and export. initVMData collects the view model's note flow while
 * resumed. On a background dispatcher it fills in missing chapter titles from the publication and
 * builds header-plus-item rows with buildGroupedItems. applyItems then stores the rows in allItems
 * and carries the selection over. refreshItems narrows allItems by tab and keyword into
 * visibleItems for the adapter, and refreshSelectionUi syncs the title, bottom bar and select-all
 * state from selectionMode and selectedItems. Export shows a format sheet, then either copies
 * Markdown or writes a file while a progress dialog holds for a minimum time before opening the
 * success screen.
 */
package com.solviria.app.page.note

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.google.android.material.card.MaterialCardView
import com.solviria.app.R
import com.solviria.app.reader.R as ReaderR
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.reader.widget.note.NoteExportSuccessActivity
import com.solviria.app.reader.widget.note.NoteExporter
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import com.synerel.list.util.addColorDivider
import androidx.recyclerview.widget.LinearLayoutManager
import app.reader.databinding.BackgroundDialogBinding
import app.reader.databinding.BaseBlurDialogBinding
import app.reader.databinding.ButtonDialogBinding
import app.reader.databinding.DragDismissDialogBinding
import eightbitlab.com.blurview.BlurView
import app.gesture.GestureDismissData
import app.ui.binding.ImageResData
import app.image.source.ImageResource
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.reader.note.BaseNoteItem
import com.solviria.app.ui.list.ListItem
import app.reader.note.NoteChapterUiState
import app.reader.note.NoteListAdapter
import app.reader.note.NoteUiState
import app.reader.note.UnderlineUiState
import app.reader.note.exportNotesMarkdown
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil

/**
 * Uses the dialog_note_list layout through BackgroundDialogBinding. NoteListViewModel supplies the
 * note flow and handles loading, syncing, opening and deleting notes.
 */
class OutNoteListActivity : BaseVMActivity<BackgroundDialogBinding, NoteListViewModel>(ReaderR.layout.dialog_note_list) {
    /**
     * Keys and timings used by the activity. createIntent is what puts the book key in place; an
     * empty or missing key makes initVMData finish the activity at once.
     */
    companion object IntentFactory  {
        private const val EXTRA_BOOK_KEY = "book_id"
        private const val EXTRA_BOOK_TITLE = "book_title"
        private const val EXTRA_SHOW_BOOK_DELETED = "show_book_deleted"
        private const val EXTRA_COVER_PATH = "cover_path"
        private const val EXTRA_COVER_PLACEHOLDER_RES_ID = "cover_placeholder_res_id"
        private const val EXTRA_COVER_ERROR_RES_ID = "cover_error_res_id"

        /**
         * The progress bar animates from PROGRESS_HOLD_OFFSET up to 88 over this many milliseconds
         * while the export file is being written, then waits there.
         */
        private const val PROGRESS_ANIMATION_DURATION = 900L
        /**
         * Duration of the final run from the current progress to 100 once the export has finished.
         */
        private const val PROGRESS_SUCCESS_DURATION = 220L
        /**
         * Pause after the bar reaches 100 and before the progress dialog is dismissed and the
         * success callback runs.
         */
        private const val PROGRESS_COMPLETE_DELAY = 120L
        /**
         * Minimum time the progress dialog stays up, counted from when its content was bound. For
         * example, an export that ends after 300 ms waits another 600 ms before the final
         * animation starts.
         */
        private const val PROGRESS_MIN_HOLD = 900L
        /**
         * Both the initial progress value set on the bar and the start value of the main progress
         * animation.
         */
        private const val PROGRESS_HOLD_OFFSET = 8
        /**
         * Tags passed to VipDialogHelper.showVipDialog for the delete confirmation, the export
         * format sheet and the export progress dialog.
         */
        private const val DELETE_DIALOG_ID = "note_delete_confirm"
        private const val EXPORT_DIALOG_ID = "note_export"
        private const val EXPORT_PROGRESS_DIALOG_ID = "note_export_generating"

        /**
         * Only certain cover subtypes survive the trip. A DrawablePath image becomes its path, and
         * ColorSource placeholder and error become resource ids. Anything else is stored as an
         * empty string or 0, and openExportSuccess reads these back with the same defaults.
         */
        fun createIntent(
            context: Context,
            bookId: String,
            bookTitle: CharSequence,
            showBookDeleted: Boolean,
            cover: ImageResData,
        ): Intent {
            return Intent(context, OutNoteListActivity::class.java).apply {
                putExtra(EXTRA_BOOK_KEY, bookId)
                // Stored as a String because getBookTitle reads it back with getStringExtra.
                putExtra(EXTRA_BOOK_TITLE, bookTitle.toString())
                putExtra(EXTRA_SHOW_BOOK_DELETED, showBookDeleted)
                putExtra(EXTRA_COVER_PATH, (cover.imageRes as? ImageResource.DrawablePath)?.path.orEmpty())
                putExtra(EXTRA_COVER_PLACEHOLDER_RES_ID, (cover.placeholder as? ImageResource.ColorSource)?.resId ?: 0)
                putExtra(EXTRA_COVER_ERROR_RES_ID, (cover.error as? ImageResource.ColorSource)?.resId ?: 0)
            }
        }
    }

    override fun getBindingVariableId(): Int = -1

    override fun isTransparentStatusBar(): Boolean = true
    /**
     * When true, the adapter shows selection controls, the bottom action bar slides in, and the
     * recycler gets the larger bottom padding.
     */
    private var selectionMode = false
    /**
     * Decides whether NoteUiState or UnderlineUiState rows pass filterItems, and which tab label
     * and indicator are highlighted.
     */
    private var currentTab: NoteListTab = NoteListTab.NOTE
    /**
     * Last requested bar state. setBottomBarVisible returns early when it is unchanged, and
     * animation callbacks read it to skip work made stale by a newer request.
     */
    private var bottomBarVisible = false
    private var bottomBarAnimator: ObjectAnimator? = null
    /**
     * Trimmed search text; a blank keyword matches every item.
     */
    private var searchKeyword: String = ""
    /**
     * The full grouped list from the latest emission, chapter headers included. Tab counts and
     * exports of everything read from here regardless of tab or search.
     */
    private val allItems = mutableListOf<BaseNoteItem>()
    /**
     * The rows currently handed to the adapter. Select-all looks only at these.
     */
    private val visibleItems = mutableListOf<BaseNoteItem>()
    /**
     * Membership is by reference, not by equals, so two equal items count as two selections. Each
     * new emission rebuilds every item as a new instance, so applyItems moves the selection onto
     * the new items that equal a selected one and drops the rest.
     */
    private val selectedItems = Collections.newSetFromMap(IdentityHashMap<BaseNoteItem, Boolean>())
    /**
     * Lazy, so the adapter and its callbacks are created on first access in
     * setupRecyclerAndActions.
     */
    private val adapter by lazy { createAdapter() }
    /**
     * Kept so a previous menu is dismissed before a new one is shown, and again in onDestroy.
     */
    private var moreMenuBalloon: Balloon? = null
    /**
     * Only the export progress dialog is tracked here. It is set by showExportingDialog and
     * cleared when that dialog is dismissed or finishes.
     */
    private var currentDialog: VipDialog? = null
    /**
     * Non-null only while the progress dialog is showing. afterExportingDialog compares it by
     * identity to tell whether the same dialog is still up.
     */
    private var exportDialogBinding: BaseBlurDialogBinding? = null
    private var progressAnimator: ObjectAnimator? = null
    /**
     * Uptime in milliseconds when the progress dialog content was bound; afterExportingDialog
     * measures the minimum hold from this.
     */
    private var exportStartTime: Long = 0L
    /**
     * Set after the first lookup, so a null publication is cached too and the view model is asked
     * only once.
     */
    private var publicationLoaded = false
    /**
     * Bottom padding floor for the list: the larger of the minimum dimension and the navigation
     * bar inset.
     */
    private var bottomInset = 0
    /**
     * Loaded lazily for chapter titles and closed in onDestroy.
     */
    private var publication: Publication? = null

    override fun initViews() {
        titleBar.visibility = View.GONE
        // isNavigationBarContrastEnforced exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setupRecyclerAndActions()
        setupInsets()

        // setOnClickListener marks the view clickable even with a null listener, so taps on the
        // root are consumed instead of passing through.
        binding.root.setOnClickListener(null)
        // Falls back to the generic note_book string when no title extra was passed.
        binding.titleTv.text = getBookTitle() ?: getString(R.string.note_book)
        binding.backIv.throttleClick { onBackClick() }
        binding.cancelTv.throttleClick { onCancelClick() }
        binding.searchClean.throttleClick { onSearchClearClick() }
        binding.topMoreIv.throttleClick { onMoreClick() }
        binding.noteTabLayout.throttleClick { onNoteTabClick() }
        binding.underlineTabLayout.throttleClick { onUnderlineTabClick() }
        // Every text change re-filters the whole list from allItems. Leading and trailing spaces
        // are ignored, so typing only spaces behaves like an empty search.
        binding.searchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchKeyword = s?.toString().orEmpty().trim()
                binding.searchClean.visibility = if (searchKeyword.isNotEmpty()) View.VISIBLE else View.GONE
                refreshItems()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Runs before any data arrives, so both counts start at 0 and the note tab is highlighted.
        updateCounts()
    }

    override fun initVMData() {
        val bookKey = intent.getStringExtra(EXTRA_BOOK_KEY).orEmpty()
        // Without a key there is nothing to observe.
        if (bookKey.isEmpty()) {
            finish()
            return
        }
        lifecycleScope.launch {
            // Collection stops when the activity leaves RESUMED and restarts on resume, rebuilding
            // rows from the flow's current value. distinctUntilChanged skips equal lists, and
            // collectLatest cancels an unfinished build when a newer list arrives.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.observeNoteList(bookKey).distinctUntilChanged().collectLatest { noteList ->
                    val items = withContext(Dispatchers.Default) {
                        val publication = getPublicationByBookId(bookKey)
                        // Only NORMAL notes are shown. Each note's CFI is parsed once and the
                        // result is paired with the note, so sorting later can use it. A chapter
                        // is looked up only when the note has none. If the publication or the
                        // parse is null, the chapter stays null and the note ends up in the
                        // unnamed group with no header.
                        noteList.filter { it.status == NoteStatus.NORMAL }.map {
                            var note = it
                            val parsed = CFIUtil.parse(note.completeCfi)
                            if (note.chapter.isNullOrEmpty()) {
                                val chapter = if (publication != null && parsed != null) {
                                    CFIUtil.createLocatorByParsedCfi(publication, parsed)?.getChapterTitle(publication)
                                } else {
                                    null
                                }
                                ReaderLogger.debug(logTag, "fill chapter=$chapter")
                                note = note.copy(chapter = chapter)
                            }
                            Pair(note, parsed)
                        }.buildGroupedItems(
                            bookTitle = getBookTitle()?.toString().orEmpty(),
                            onClickDeleteAction = { note -> onDeleteNoteClick(note) },
                            onClickItemAction = { note -> onNoteItemClick(note) },
                        )
                    }
                    // Back on the main thread, because lifecycleScope runs on the main dispatcher.
                    applyItems(items)
                }
            }
        }
        // Loads local notes, then starts a sync; results reach the list only through the observed
        // flow.
        viewModel.loadLocalNotes(bookKey)
        viewModel.syncNotes(bookKey)
        AnalyticsUtil.trackShow("rdify_ainvest_reader_notedetails_pageShow")
    }

    /**
     * Dismisses the balloon and any export progress dialog and closes the cached publication
     * before the base teardown.
     */
    override fun onDestroy() {
        moreMenuBalloon?.dismiss()
        dismissExportDialog()
        publication?.close()
        super.onDestroy()
    }

    private fun setupRecyclerAndActions() {
        val context = binding.noteRecyclerView.context
        binding.noteRecyclerView.layoutManager = LinearLayoutManager(context)
        binding.noteRecyclerView.addColorDivider(
            color = context.resources.getColor(R.color.divider),
            lineWidth = 1,
            margin = resources.getDimensionPixelSize(R.dimen.divider_width),
        )
        binding.noteRecyclerView.adapter = adapter
        binding.selectAllLayout.throttleClick { toggleSelectAll() }
        binding.exportLayout.throttleClick { onExportClick() }
        binding.deleteLayout.throttleClick { onDeleteClick() }

    }

    /**
     * Starts bottomInset at the minimum padding and recomputes it from every insets dispatch.
     * Insets are requested at once if the list is already attached. Otherwise they are requested
     * on the first attach, and the listener removes itself so this happens only once.
     */
    private fun setupInsets() {
        val minBottomPadding = resources.getDimensionPixelSize(R.dimen.dialog_max_height_content)
        bottomInset = minBottomPadding
        updateRecyclerPadding()
        ViewCompat.setOnApplyWindowInsetsListener(binding.noteRecyclerView) { view, insets ->
            updateBottomInset(minBottomPadding, view, insets)
        }
        if (binding.noteRecyclerView.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(binding.noteRecyclerView)
        } else {
            binding.noteRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    ViewCompat.requestApplyInsets(v)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
    }

    /**
     * Takes the larger of the minimum and the navigation bar height. For example, a minimum of 40
     * px and a 63 px bar gives 63. The insets are returned unconsumed, so other views still
     * receive them.
     */
    private fun updateBottomInset(
        minBottomPadding: Int,
        view: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val newBottomInset = max(minBottomPadding, navInsets.bottom)
        bottomInset = newBottomInset
        updateRecyclerPadding()
        return insets
    }

    /**
     * Bottom padding is the larger of the mode spacing and bottomInset. Selection mode uses the
     * action sheet height dimension, and normal mode the divider width. Left, top and right
     * padding are preserved.
     */
    private fun updateRecyclerPadding() {
        val spacing = if (selectionMode) {
            resources.getDimensionPixelSize(R.dimen.recent_read_dialog_action_sheet_initial_height)
        } else {
            resources.getDimensionPixelSize(R.dimen.divider_width)
        }
        binding.noteRecyclerView.setPadding(
            binding.noteRecyclerView.paddingLeft,
            binding.noteRecyclerView.paddingTop,
            binding.noteRecyclerView.paddingRight,
            max(spacing, bottomInset),
        )
    }

    private fun onBackClick() {
        finish()
    }

    private fun onCancelClick() {
        exitSelectionMode()
    }

    private fun onMoreClick() {
        showMoreMenu()
    }

    private fun onSelectMenuClick() {
        enterSelectionMode()
    }

    /**
     * Iterates allItems rather than the identity set, so exported items keep the sorted, grouped
     * list order. Chapter headers are never selected, so they are left out.
     */
    private fun onExportClick() {
        confirmExport(allItems.filter { it in selectedItems })
    }

    private fun onDeleteClick() {
        confirmDelete(selectedItems.toList())
    }

    /**
     * Setting empty text fires the watcher, which clears searchKeyword and refreshes the list; the
     * keyboard is then shown again.
     */
    private fun onSearchClearClick() {
        binding.searchEt.setText("")
        KeyboardUtils.showSoftInput(binding.searchEt)
    }

    /**
     * Switching tabs keeps the selection. Items selected on the other tab stay in selectedItems
     * and are still exported or deleted from the bottom bar.
     */
    private fun onNoteTabClick() {
        currentTab = NoteListTab.NOTE
        refreshItems()
    }

    private fun onUnderlineTabClick() {
        currentTab = NoteListTab.UNDERLINE
        refreshItems()
    }

    /**
     * Both entering and leaving selection mode start from an empty selection.
     */
    private fun enterSelectionMode() {
        selectionMode = true
        selectedItems.clear()
        refreshSelectionUi()
    }

    private fun exitSelectionMode() {
        selectionMode = false
        selectedItems.clear()
        refreshSelectionUi()
    }

    /**
     * Uses a full rebind because any row's selected state may have changed. Select-all counts as
     * done only when there is at least one selectable visible row and every one is selected; with
     * no such rows, the "select all" label and icon show.
     */
    private fun refreshSelectionUi() {
        adapter.selectionMode = selectionMode
        adapter.notifyDataSetChanged()

        val title = if (selectionMode) {
            getString(R.string.selected_count_fmt, selectedItems.size)
        } else {
            getBookTitle() ?: getString(R.string.note_book)
        }
        binding.titleTv.text = title
        binding.topMoreIv.visibility = if (selectionMode) View.INVISIBLE else View.VISIBLE
        binding.cancelTv.visibility = if (selectionMode) View.VISIBLE else View.GONE
        setBottomBarVisible(selectionMode)
        updateRecyclerPadding()

        val selectable = filterSelectableItems(visibleItems)
        val allSelected = selectable.isNotEmpty() && selectable.all { it in selectedItems }
        if (allSelected) {
            binding.selectAllTv.text = getString(R.string.str_notedetail_cselectall)
            binding.selectAllIv.setImageResource(R.mipmap.del_icon)
        } else {
            binding.selectAllTv.text = getString(R.string.str_notedetail_selectall)
            binding.selectAllIv.setImageResource(R.mipmap.del_bg)
        }
    }

    /**
     * Each emission brings new instances, so the identity set is rebuilt. A new item stays
     * selected when it equals (==) an item selected before. For example, with A selected, an equal
     * A' in the new list becomes selected, while a deleted item simply drops out.
     */
    private fun applyItems(items: List<BaseNoteItem>) {
        val kept = items.filter { item -> selectedItems.any { it == item } }
        allItems.clear()
        allItems.addAll(items)
        selectedItems.clear()
        selectedItems.addAll(kept)
        refreshItems()
    }

    /**
     * An empty result shows the empty-state text and hides the list. Either way,
     * refreshSelectionUi then rebinds all rows, because the select-all state depends on
     * visibleItems.
     */
    private fun refreshItems() {
        val filtered = filterItems()
        visibleItems.clear()
        visibleItems.addAll(filtered)
        if (filtered.isEmpty()) {
            binding.noNotesTv.visibility = View.VISIBLE
            binding.noteRecyclerView.visibility = View.GONE
            adapter.setItems(ArrayList())
        } else {
            binding.noNotesTv.visibility = View.GONE
            binding.noteRecyclerView.visibility = View.VISIBLE
            adapter.setItems(filtered.toMutableList<ListItem?>())
        }
        updateCounts()
        refreshSelectionUi()
    }

    /**
     * Counts come from allItems, so they ignore the search keyword and count both tabs.
     */
    private fun updateCounts() {
        val noteCount = allItems.count { it is NoteUiState }
        val underlineCount = allItems.count { it is UnderlineUiState }
        binding.noteCountTv.text = noteCount.toString()
        binding.underlineCountTv.text = underlineCount.toString()

        val activeColor = ContextCompat.getColor(this, R.color.switch_bg)
        val inactiveColor = ContextCompat.getColor(this, R.color.search_hint)
        val isNoteTab = currentTab == NoteListTab.NOTE
        binding.noteTabTv.setTextColor(if (isNoteTab) activeColor else inactiveColor)
        binding.noteCountTv.setTextColor(if (isNoteTab) activeColor else inactiveColor)
        binding.underlineTabTv.setTextColor(if (isNoteTab) inactiveColor else activeColor)
        binding.underlineCountTv.setTextColor(if (isNoteTab) inactiveColor else activeColor)
        binding.noteIndicatorView.visibility = if (isNoteTab) View.VISIBLE else View.INVISIBLE
        binding.underlineIndicatorView.visibility = if (isNoteTab) View.INVISIBLE else View.VISIBLE
    }

    private fun getBookTitle(): CharSequence? = intent.getStringExtra(EXTRA_BOOK_TITLE)

    /**
     * Defaults to false when the extra is missing; onNoteItemClick uses it to decide whether to
     * finish.
     */
    private fun isSelectionOrDeleted(): Boolean = intent.getBooleanExtra(EXTRA_SHOW_BOOK_DELETED, false)

    /**
     * Walks allItems in order, remembering the last header and emitting it before the first
     * matching item under it. For example, [H1, N1, U1, H2, U2] gives [H1, N1] on the note tab and
     * [H1, U1, H2, U2] on the underline tab. A chapter where nothing matches loses its header.
     */
    private fun filterItems(): List<BaseNoteItem> {
        val result = mutableListOf<BaseNoteItem>()
        var currentChapter: NoteChapterUiState? = null
        // A chapter header is added only once, before its first matching item.
        allItems.forEach { item ->
            when (item) {
                is NoteChapterUiState -> currentChapter = item
                is NoteUiState -> {
                    if (currentTab == NoteListTab.NOTE && matchesNoteKeyword(item, searchKeyword)) {
                        currentChapter?.let { result.add(it) }
                        result.add(item)
                        currentChapter = null
                    }
                }
                is UnderlineUiState -> {
                    if (currentTab == NoteListTab.UNDERLINE && matchesUnderlineKeyword(item, searchKeyword)) {
                        currentChapter?.let { result.add(it) }
                        result.add(item)
                        currentChapter = null
                    }
                }
            }
        }
        return result
    }

    /**
     * A note matches on either its own text or the quoted passage, case-insensitively.
     */
    private fun matchesNoteKeyword(item: NoteUiState, keyword: String): Boolean {
        if (keyword.isBlank()) return true
        return item.noteText.contains(keyword, ignoreCase = true) || item.quote.contains(keyword, ignoreCase = true)
    }

    private fun matchesUnderlineKeyword(item: UnderlineUiState, keyword: String): Boolean {
        if (keyword.isBlank()) return true
        return item.quote.contains(keyword, ignoreCase = true)
    }

    /**
     * Routes the adapter's selection checks, selection taps and delete taps back into this
     * activity's identity set and delete flow.
     */
    private fun createAdapter(): NoteListAdapter {
        return NoteListAdapter().apply {
            selectedPredicate = { isItemSelected(it) }
            onSelectionClick = { toggleItemSelection(it) }
            onDeleteClick = { onItemDeleteRequest(it) }
        }
    }

    private fun isItemSelected(item: BaseNoteItem): Boolean {
        return item in selectedItems
    }

    /**
     * Membership is by identity, matching how selectedItems is built.
     */
    private fun toggleItemSelection(item: BaseNoteItem) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
        } else {
            selectedItems.add(item)
        }
        refreshSelectionUi()
    }

    /**
     * A row's own delete action asks for confirmation for that one item and does not touch the
     * selection.
     */
    private fun onItemDeleteRequest(item: BaseNoteItem) {
        confirmDelete(listOf(item))
    }

    /**
     * Works only on visible note and underline rows. Deselecting removes just those, so selections
     * hidden by the other tab or the search stay in place.
     */
    private fun toggleSelectAll() {
        val selectable = filterSelectableItems(visibleItems)
        val allSelected = selectable.isNotEmpty() && selectable.all { it in selectedItems }
        if (allSelected) {
            selectedItems.removeAll(selectable.toSet())
        } else {
            selectedItems.addAll(selectable)
        }
        refreshSelectionUi()
    }

    private fun filterSelectableItems(items: List<BaseNoteItem>): List<BaseNoteItem> {
        return items.filter { it is NoteUiState || it is UnderlineUiState }
    }

    /**
     * Clears the selection first, then fires each item's delete callback. buildGroupedItems wires
     * that callback to onDeleteNoteClick, so the view model deletes the note and the list
     * refreshes through the flow. Header rows match no branch and are skipped.
     */
    private fun deleteItems(items: List<BaseNoteItem>) {
        exitSelectionMode()
        items.forEach {
            when (it) {
                is NoteUiState -> it.onClickDeleteAction()
                is UnderlineUiState -> it.onClickDeleteAction()
            }
        }
    }

    /**
     * Passes the flag to the view model and closes this screen unless the flag is set.
     */
    private fun onNoteItemClick(note: Note) {
        ReaderLogger.debug(logTag, "onClickItemAction")
        viewModel.openNoteItem(isSelectionOrDeleted(), note)
        if (!isSelectionOrDeleted()) {
            finish()
        }
    }

    private fun onDeleteNoteClick(note: Note) {
        viewModel.deleteNote(note)
    }

    private fun copyItemsToClipboard(items: List<BaseNoteItem>) {
        val content = items.exportNotesMarkdown()
        ClipboardUtils.copyText(content)
        ToastUtils.showShort(R.string.copy_success_res_id)
    }

    /**
     * Offers every note and underline across both tabs, ignoring the search keyword.
     */
    private fun exportAllItems() {
        confirmExport(filterSelectableItems(allItems))
    }

    /**
     * A blank or missing title falls back to note_book for the file name. The file is written on
     * the IO dispatcher with the application context. On success the progress dialog completes
     * before the success screen opens; on failure the dialog is dismissed at once and a toast is
     * shown.
     */
    private fun onClickExportItems(items: List<BaseNoteItem>) {
        val title = getBookTitle()?.toString()?.ifBlank { null } ?: getString(R.string.note_book)
        val fileName = NoteExporter.buildFileName(title, getString(R.string.note_book))
        val appContext = applicationContext
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    NoteExporter.exportNotes(appContext, fileName, items)
                }
            }.onSuccess { file ->
                afterExportingDialog { openExportSuccess(file) }
            }.onFailure {
                dismissExportDialog()
                ToastUtils.showShort(R.string.downloaded_fail_subtitle_2)
            }
        }
    }

    /**
     * An empty selection shows no dialog.
     */
    private fun confirmDelete(items: List<BaseNoteItem>) {
        if (items.isEmpty()) return
        VipDialogHelper.showVipDialog(this, DELETE_DIALOG_ID) { setupDeleteDialog(items) }
    }

    private fun VipDialog.setupDeleteDialog(items: List<BaseNoteItem>) {
        setLayoutRes(ReaderR.layout.dialog_note_delete_confirm)
        onBindView<ButtonDialogBinding> { dialogBinding -> setupDeleteButtons(dialogBinding, items) }
        doOnInit {
            configureDeleteDialogWindow()
            dialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@OutNoteListActivity, R.color.background)))
        }
    }

    /**
     * Confirming deletes the captured list, then closes the sheet.
     */
    private fun VipDialog.setupDeleteButtons(dialogBinding: ButtonDialogBinding, items: List<BaseNoteItem>) {
        dialogBinding.cancelButton.throttleClick { onDeleteCancel() }
        dialogBinding.deleteButton.throttleClick {
            deleteItems(items)
            dismiss()
        }
    }

    private fun VipDialog.onDeleteCancel() {
        dismiss()
    }

    private fun VipDialog.configureDeleteDialogWindow() {
        val window = this.dialog?.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.ReaderMenu_VipDialog_WindowAnimation)
    }

    /**
     * No sheet is shown when there is nothing to export.
     */
    private fun confirmExport(items: List<BaseNoteItem>) {
        if (items.isEmpty()) return
        VipDialogHelper.showVipDialog(this, EXPORT_DIALOG_ID) { setupExportDialog(items) }
    }

    private fun VipDialog.setupExportDialog(items: List<BaseNoteItem>) {
        setLayoutRes(ReaderR.layout.dialog_note_export)
        setGestureDismissData(GestureDismissData(true, R.id.gestureRootView))
        onBindView<DragDismissDialogBinding> { dialogBinding -> setupExportFormatButtons(dialogBinding, items) }
        doOnInit {
            configureExportDialogWindow()
            dialog?.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@OutNoteListActivity, R.color.background)))
        }
    }

    private fun VipDialog.configureExportDialogWindow() {
        val window = this.dialog?.window
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.ReaderMenu_VipDialog_WindowAnimation)
    }

    private fun VipDialog.setupExportFormatButtons(dialogBinding: DragDismissDialogBinding, items: List<BaseNoteItem>) {
        dialogBinding.copyTextLayout.throttleClick { onCopyClick(items) }
        dialogBinding.exportTxtLayout.throttleClick { onExportTxtClick(items) }
    }

    private fun VipDialog.onCopyClick(items: List<BaseNoteItem>) {
        copyOnClick(items)
        AnalyticsUtil.trackClick("rdify_ainvest_reader_notedetails_copyBtn")
        dismiss()
    }

    /**
     * Order matters: the format sheet closes, the progress dialog is shown, and then the export
     * starts. The dialog records its start time when its content binds, and afterExportingDialog
     * measures from that.
     */
    private fun VipDialog.onExportTxtClick(items: List<BaseNoteItem>) {
        dismiss()
        showExportingDialog(items.size)
        onClickExportItems(items)
        AnalyticsUtil.trackClick("rdify_ainvest_reader_notedetails_export")
    }

    private fun copyOnClick(items: List<BaseNoteItem>) {
        copyItemsToClipboard(items)
    }

    /**
     * The dismiss hook clears the progress state whether the dialog is closed by its close button
     * or by finishExportingAnimation.
     */
    private fun showExportingDialog(itemCount: Int) {
        currentDialog = VipDialogHelper.showVipDialog(this, EXPORT_PROGRESS_DIALOG_ID) {
            setupExportingDialog(itemCount)
        }.also { dialog ->
            dialog.doOnDismiss { onExportingDismiss() }
        }
    }

    private fun VipDialog.setupExportingDialog(itemCount: Int) {
        setLayoutRes(ReaderR.layout.dialog_note_export_generating)
        onBindView<BaseBlurDialogBinding> { dialogBinding -> setupExportingContent(dialogBinding, itemCount) }
        doOnInit {
            configureExportingWindow()
            configureExportingFullWidth()
        }
    }

    /**
     * Keeps the binding and start time for afterExportingDialog, blurs the window behind, sets the
     * bar to the hold offset, and starts the climb toward 88.
     */
    private fun VipDialog.setupExportingContent(dialogBinding: BaseBlurDialogBinding, itemCount: Int) {
        exportDialogBinding = dialogBinding
        exportStartTime = SystemClock.uptimeMillis()
        val blurView = dialogBinding.blurView
        applyBlur(blurView)
        dialogBinding.descView.text = getString(R.string.note_export_dialog_content, itemCount)
        dialogBinding.progressBar.progress = PROGRESS_HOLD_OFFSET
        startProgressAnimation(dialogBinding)
        dialogBinding.closeLayout.throttleClick { onCloseClick() }
    }

    /**
     * Closing does not stop the export. Dismissal clears exportDialogBinding, so when the file is
     * done, afterExportingDialog finds no dialog and opens the success screen at once.
     */
    private fun VipDialog.onCloseClick() {
        dismiss()
    }

    private fun VipDialog.configureExportingWindow() {
        configureDialogWindowNoDim(this)
    }

    /**
     * Uses the dialog_width dimension, wraps the height, and removes the background dim.
     */
    private fun VipDialog.configureExportingFullWidth() {
        val window = this.dialog?.window
        window?.setLayout(resources.getDimensionPixelSize(R.dimen.dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setDimAmount(0f)
    }

    /**
     * Reads the cover extras back with the same defaults createIntent used for unsupported cover
     * types, and passes the file's path, name and size in bytes.
     */
    private fun openExportSuccess(file: File) {
        val coverPath = intent.getStringExtra(EXTRA_COVER_PATH).orEmpty()
        val coverPlaceholderResId = intent.getIntExtra(EXTRA_COVER_PLACEHOLDER_RES_ID, 0)
        val coverErrorResId = intent.getIntExtra(EXTRA_COVER_ERROR_RES_ID, 0)
        NoteExportSuccessActivity.start(
            context = this,
            state = NoteExportSuccessActivity.State(
                filePath = file.absolutePath,
                fileName = file.name,
                fileSizeBytes = file.length(),
                coverPath = coverPath,
                coverPlaceholderResId = coverPlaceholderResId,
                coverErrorResId = coverErrorResId,
            ),
            isNight = NightModeHelper.isDarkModeEnabled(this),
        )
    }

    /**
     * Dismisses any earlier menu, then builds a balloon tied to this activity's lifecycle. It is
     * anchored below topMoreIv and shifted up by the icon's bottom padding. The item clicks are
     * wired on the balloon's content view after it is shown.
     */
    private fun showMoreMenu() {
        moreMenuBalloon?.dismiss()
        val balloon = Balloon.Builder(this).apply {
            setLayout(R.layout.select_menu_item)
            setIsVisibleArrow(false)
            setElevation(4)
            setWidth(BalloonSizeSpec.WRAP)
            setHeight(BalloonSizeSpec.WRAP)
            setMarginRightResource(R.dimen.book_cover_shadow_root_margin_bottom)
            setCornerRadiusResource(R.dimen.musclers_top_right_radius)
            setBackgroundColorResource(R.color.all_gradient_start)
            setBalloonAnimation(BalloonAnimation.NONE)
            setDismissWhenTouchOutside(true)
            setDismissWhenShowAgain(true)
            setLifecycleOwner(this@OutNoteListActivity)
        }.build()
        moreMenuBalloon = balloon

        balloon.showAsDropDown(binding.topMoreIv,0,-binding.topMoreIv.paddingBottom)

        val contentView = balloon.getContentView()
        contentView.findViewById<View>(R.id.select_item).throttleClick { onSelectMenuItemClick(balloon, it) }
        contentView.findViewById<View>(R.id.export_item).throttleClick { onExportMenuItemClick(balloon, it) }
    }

    private fun onSelectMenuItemClick(balloon: Balloon, view: View) {
        balloon.dismiss()
        onSelectMenuClick()
    }

    private fun onExportMenuItemClick(balloon: Balloon, view: View) {
        balloon.dismiss()
        exportAllItems()
    }

    /**
     * Does nothing when the state is unchanged and cancels any running slide. Showing sets the bar
     * invisible and posts the slide-in, so the offset is computed after layout. Hiding slides the
     * bar down by the same offset and then sets it GONE.
     */
    private fun setBottomBarVisible(visible: Boolean) {
        if (bottomBarVisible == visible) return
        bottomBarVisible = visible
        val bottomBar = binding.bottomActionCardView
        bottomBarAnimator?.cancel()
        if (visible) {
            bottomBar.visibility = View.INVISIBLE
            bottomBar.post { showBottomBarAnimated(bottomBar) }
        } else {
            animateBottomBar(computeBottomBarOffset()) { hideBottomBar(bottomBar) }
        }
    }

    /**
     * Checked again because a hide may have been requested between the post and this run.
     */
    private fun showBottomBarAnimated(bottomBar: MaterialCardView) {
        if (!bottomBarVisible) return
        val offset = computeBottomBarOffset()
        bottomBar.translationY = offset
        bottomBar.visibility = View.VISIBLE
        animateBottomBar(0f)
    }

    private fun hideBottomBar(bottomBar: MaterialCardView) {
        bottomBar.visibility = View.GONE
        bottomBar.translationY = 0f
    }

    /**
     * Slides the bar to the target in 220 ms. The end callback runs only if the bar is still meant
     * to be hidden, so a hide interrupted by a show never sets the bar GONE.
     */
    private fun animateBottomBar(targetTranslationY: Float, onEnd: (() -> Unit)? = null) {
        val bottomBar = binding.bottomActionCardView
        val animator = ObjectAnimator.ofFloat(bottomBar, View.TRANSLATION_Y, targetTranslationY).apply {
            duration = 220L
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Identity check so an older animator ending cannot clear the field that now
                    // holds a newer one.
                    if (bottomBarAnimator === animation) {
                        bottomBarAnimator = null
                    }
                    if (!bottomBarVisible) {
                        onEnd?.invoke()
                    }
                }
            })
        }
        bottomBarAnimator = animator
        animator.start()
    }

    /**
     * Returns the distance from the bar's top to the bottom of its parent; for example, a parent
     * 2000 px tall with the bar top at 1800 gives 200. If that is not positive, as before layout
     * when both are 0, it falls back to the bar's height plus its bottom margin.
     */
    private fun computeBottomBarOffset(): Float {
        val bottomBar = binding.bottomActionCardView
        val rootView = bottomBar.parent as? View ?: binding.root
        val parentHeight = rootView.height
        val offset = parentHeight - bottomBar.top
        if (offset > 0) return offset.toFloat()
        val bottomMargin = (bottomBar.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        return (bottomBar.height + bottomMargin).toFloat()
    }

    /**
     * Blurs the window's decor view behind the dialog with radius 5, clears frames with the root
     * background, and clips the blur to the view's background outline.
     */
    private fun applyBlur(blurView: BlurView) {
        val decorView: View = window.decorView
        val rootView = decorView as ViewGroup
        blurView.setupWith(rootView)
            .setBlurRadius(5f)
            .setFrameClearDrawable(rootView.background)
        blurView.clipToOutline = true
        blurView.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * Climbs from the hold offset to 88 over 900 ms and stays there; only finishExportingAnimation
     * takes the bar to 100.
     */
    private fun startProgressAnimation(dialogBinding: BaseBlurDialogBinding) {
        cancelProgressAnimation()
        val animator = ObjectAnimator.ofInt(
            dialogBinding.progressBar,
            "progress",
            PROGRESS_HOLD_OFFSET,
            88,
        ).apply {
            duration = PROGRESS_ANIMATION_DURATION
            interpolator = AccelerateDecelerateInterpolator()
        }
        animator.start()
        progressAnimator = animator
    }

    /**
     * Animates from wherever the bar is to 100 in 220 ms. After a further 120 ms it dismisses the
     * progress dialog, clears the tracked dialog state, and runs onDone.
     */
    private fun finishExportingAnimation(
        dialogBinding: BaseBlurDialogBinding,
        onDone: () -> Unit,
    ) {
        cancelProgressAnimation()
        val currentProgress = dialogBinding.progressBar.progress
        val animator = ObjectAnimator.ofInt(dialogBinding.progressBar, "progress", currentProgress, 100).apply {
            duration = PROGRESS_SUCCESS_DURATION
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (progressAnimator === animation) {
                        progressAnimator = null
                    }
                    binding.root.postDelayed({
                        currentDialog?.dismissAllowingStateLoss()
                        currentDialog = null
                        exportDialogBinding = null
                        onDone()
                    }, PROGRESS_COMPLETE_DELAY)
                }
            })
        }
        animator.start()
        progressAnimator = animator
    }

    private fun cancelProgressAnimation() {
        progressAnimator?.cancel()
        progressAnimator = null
    }

    /**
     * The progress dialog cannot be closed by back or by an outside tap, only by its close button.
     * It is centred with no dim behind it.
     */
    private fun configureDialogWindowNoDim(dialog: VipDialog) {
        dialog.setDialogCancelable(false)
        dialog.setCancelOnTouchOutside(false)
        val window = dialog.dialog?.window
        window?.setGravity(Gravity.CENTER)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setDimAmount(0f)
    }

    /**
     * If no progress dialog is showing, onDone runs immediately. Otherwise the finish waits out
     * the rest of PROGRESS_MIN_HOLD: 300 ms elapsed waits 600 ms, while 1500 ms elapsed waits 0.
     * When the delay ends, the same dialog must still be showing for the finishing animation to
     * play; if not, onDone runs directly.
     */
    private fun afterExportingDialog(onDone: () -> Unit) {
        val dialogBinding = exportDialogBinding ?: run {
            onDone()
            return
        }
        val elapsed = SystemClock.uptimeMillis() - exportStartTime
        val remaining = PROGRESS_MIN_HOLD - elapsed
        val delay = if (remaining > 0) remaining else 0L
        binding.root.postDelayed({
            if (exportDialogBinding === dialogBinding) {
                finishExportingAnimation(dialogBinding, onDone)
            } else {
                onDone()
            }
        }, delay)
    }

    /**
     * Used on failure and in onDestroy; it dismisses the dialog itself, allowing state loss.
     */
    private fun dismissExportDialog() {
        cancelProgressAnimation()
        currentDialog?.dismissAllowingStateLoss()
        currentDialog = null
        exportDialogBinding = null
    }

    /**
     * Runs from the dialog's own dismiss hook, so it only clears state and does not dismiss again.
     */
    private fun onExportingDismiss() {
        cancelProgressAnimation()
        currentDialog = null
        exportDialogBinding = null
    }

    /**
     * Called from the Default dispatcher inside the note pipeline; after the first call it returns
     * the cached value, even a null one.
     */
    private suspend fun getPublicationByBookId(bookKey: String): Publication? {
        if (publicationLoaded) return publication
        publication = viewModel.getBookPublication(bookKey)
        publicationLoaded = true
        return publication
    }
}

/**
 * Orders by parsed range start, then end. compareBy puts null keys first, so notes whose CFI did
 * not parse come before all others, and sortedWith is stable for ties.
 */
private fun sortHighlights(highlightList: List<Pair<Note, CFIUtil.ParsedCfi?>>) =
    highlightList.sortedWith(compareBy({ cfiStartKey(it) }, { cfiEndKey(it) }))

private fun cfiStartKey(pair: Pair<Note, CFIUtil.ParsedCfi?>): Comparable<*>? =
    pair.second?.partialRange?.start

private fun cfiEndKey(pair: Pair<Note, CFIUtil.ParsedCfi?>): Comparable<*>? =
    pair.second?.partialRange?.end

private enum class NoteListTab {
    NOTE,
    UNDERLINE,
}

/**
 * Sorts by position and then groups by chapter name. groupBy keeps keys in the order they first
 * appear, so chapters follow their earliest note, and all notes of a chapter are merged even if
 * they are not adjacent. For example, [N1 in A, U1 in B, N2 in A] gives [header A, N1, N2, header
 * B, U1]. Notes of UNKNOWN type are dropped, and a chapter left empty emits nothing. A blank
 * chapter name emits items without a header. Each row's callbacks capture its own note.
 */
private fun List<Pair<Note, CFIUtil.ParsedCfi?>>.buildGroupedItems(
    bookTitle: String,
    onClickDeleteAction: (Note) -> Unit,
    onClickItemAction: (Note) -> Unit,
): List<BaseNoteItem> {
    val sorted = sortHighlights(this)
    return sorted
        .groupBy { it.first.chapter.orEmpty() }
        .flatMap { (chapter, entries) ->
            val items = entries.mapNotNull { (note, _) ->
                when (note.type) {
                    NoteType.NOTE -> note.toNoteItemState(
                        bookTitle = bookTitle,
                        onClickDeleteAction = { onClickDeleteAction(note) },
                        onClickItemAction = { onClickItemAction(note) },
                    )
                    NoteType.UNDERLINE -> note.toOutNoteItemState(
                        bookTitle = bookTitle,
                        onClickDeleteAction = { onClickDeleteAction(note) },
                        onClickItemAction = { onClickItemAction(note) },
                    )
                    NoteType.UNKNOWN -> null
                }
            }
            if (items.isEmpty()) {
                emptyList()
            } else {
                val header = if (chapter.isNotBlank()) {
                    listOf(NoteChapterUiState(chapter))
                } else {
                    emptyList()
                }
                header + items
            }
        }
}
