/*
 * Shows the reader's notes and underlines in two tabs, filtered by a search keyword and grouped
 * under chapter headers, and lets the user select, export or delete them. Items arrive from the
 * view model's noteItems into allItems; refreshList derives visibleItems for the current tab and
 * keyword, hands them to the adapter, and then refreshSelectionUi redraws the title, the
 * select-all control and the sliding bottom bar. Selection lives in an identity set that the
 * adapter reads through selectedPredicate. Export and delete pass through VipDialog sheets. A file
 * export shows a progress dialog for at least 900 ms before opening the success screen. Choosing a
 * note's jump location returns its locator as the activity result and closes the list.
 */
package com.solviria.app.reader.widget.note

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
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ClipboardUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.reader.R
import com.solviria.app.reader.base.ReaderBaseVMActivity
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.resource.R as ResR
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.ui.list.ListItem
import app.reader.databinding.BackgroundDialogBinding
import app.reader.databinding.BaseBlurDialogBinding
import app.reader.databinding.ButtonDialogBinding
import app.reader.databinding.DragDismissDialogBinding
import eightbitlab.com.blurview.BlurView
import app.gesture.GestureDismissData
import app.image.source.ImageResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.reader.note.BaseNoteItem
import app.reader.note.NoteChapterUiState
import app.reader.note.NoteListAdapter
import app.reader.note.NoteUiState
import app.reader.note.UnderlineUiState
import app.reader.note.exportNotesMarkdown
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Uses the dialog_note_list layout and applies the night mode from its intent in isPreCheckPassed,
 * before any view is built.
 */
class NoteListActivity :
    ReaderBaseVMActivity<BackgroundDialogBinding, ReaderViewModel>(R.layout.dialog_note_list) {

    /**
     * The active tab decides whether computeVisibleList keeps NoteUiState or UnderlineUiState
     * entries, and which tab header gets the primary color and the indicator.
     */
    private enum class NoteListTab {
        NOTE,
        UNDERLINE
    }

    /**
     * While true, the adapter shows selection controls, the title shows the selected count, the
     * more button is hidden, cancel is shown, the bottom bar slides in and the list gets extra
     * bottom padding.
     */
    private var selectionMode = false
    /**
     * Target state of the bottom bar, set at once in setBottomBarVisible; showBottomBar and the
     * animation end listener check it, so a late post or a cancelled slide does not act on an
     * outdated request.
     */
    private var bottomBarVisible = false
    /**
     * The running slide animation, cancelled whenever the target visibility flips.
     */
    private var bottomBarAnimator: ObjectAnimator? = null
    private var moreMenuBalloon: Balloon? = null
    /**
     * The "generating" progress dialog, kept so it can be dismissed when the export finishes,
     * fails or the activity is destroyed.
     */
    private var exportDialog: VipDialog? = null
    /**
     * Set when the generating dialog binds its view and cleared when it is dismissed;
     * runAfterExport compares it by reference to tell whether the same dialog is still showing.
     */
    private var exportBinding: BaseBlurDialogBinding? = null
    /**
     * Either the 8→88 progress run or the final fill to 100; only one runs at a time, because each
     * start cancels the previous one.
     */
    private var exportAnimator: ObjectAnimator? = null
    /**
     * Uptime in milliseconds when the generating dialog bound its view; the 900 ms minimum display
     * time counts from here.
     */
    private var exportStartTime = 0L
    /**
     * Bottom padding floor from the navigation bar inset, never below the dp_25 fallback.
     */
    private var bottomInset = 0

    /**
     * Every item last delivered by the view model, including chapter headers, in the order they
     * were delivered.
     */
    private val allItems = mutableListOf<BaseNoteItem>()
    /**
     * Derived from allItems for the current tab and keyword, and rebuilt on every refreshList.
     */
    private val visibleItems = mutableListOf<BaseNoteItem>()
    /**
     * Membership is by reference, so an item counts as selected only while that same object is
     * listed; items equal by equals() but distinct objects are tracked separately.
     */
    private val selectedItems = Collections.newSetFromMap(IdentityHashMap<BaseNoteItem, Boolean>())

    private var currentTab = NoteListTab.NOTE
    private var searchKeyword = ""

    /**
     * Built lazily so the adapter's callbacks are set up once; a row's delete button goes through
     * the same confirmation dialog as a bulk delete, with just that item.
     */
    private val adapterLazy = lazy {
        NoteListAdapter().apply {
            selectedPredicate = { selectedItems.contains(it) }
            onSelectionClick = {
                toggleItemSelection(it)
            }
            onDeleteClick = {
                deleteItems(listOf(it))
            }
        }
    }

    private val adapter: NoteListAdapter
        get() = adapterLazy.value

    companion object {
        /**
         * The night flag set here is read back by isNightMode for this screen and forwarded to the
         * export success screen.
         */
        fun createIntent(context: Context, isNight: Boolean): Intent {
            return Intent(context, NoteListActivity::class.java)
                .putExtra("extra_reader_is_night", isNight)
        }
    }

    /**
     * Drops chapter headers and any other item type and keeps the order, so select-all and
     * export-all never include headers.
     */
    private fun filterNotesAndUnderlines(items: List<BaseNoteItem>): List<BaseNoteItem> {
        val result = mutableListOf<BaseNoteItem>()
        for (item in items) {
            if (item is NoteUiState || item is UnderlineUiState) {
                result.add(item)
            }
        }
        return result
    }

    private fun getNoteCount(): Int = allItems.count { it is NoteUiState }
    /**
     * Empty when there is no reading-book flow or it holds no value.
     */
    private fun getBookTitle(): String = ReaderRepository.getReadingBookInfoFlow()?.value?.title ?: ""
    private fun getUnderlineCount(): Int = allItems.count { it is UnderlineUiState }

    private fun isNightMode(): Boolean {
        return intent.getBooleanExtra("extra_reader_is_night", false)
    }

    /**
     * A blank keyword matches everything; otherwise the match is a case-insensitive substring of
     * the quote or of the note text, so "ab" matches the quote "xABy".
     */
    private fun matchesNoteKeyword(item: NoteUiState, keyword: String): Boolean {
        return keyword.isBlank() || item.quote.contains(keyword, true) ||
            item.noteText.contains(keyword, true)
    }

    /**
     * Underlines have no note text, so only the quote is searched.
     */
    private fun matchesUnderlineKeyword(item: UnderlineUiState, keyword: String): Boolean {
        return keyword.isBlank() || item.quote.contains(keyword, true)
    }

    /** The list follows the reader's day/night state handed over in the intent, set before any view is built. */
    override fun isPreCheckPassed(): Boolean {
        setNightMode(isNightMode())
        return true
    }

    override fun getBindingVariableId() = -1

    /**
     * The title is set from the book title first. Each noteItems emission replaces allItems and
     * refilters. A jump event is taken only if not already handled, and finishes the activity with
     * the locator JSON as its result.
     */
    override fun initVMData() {
        updateTitle()
        viewModel.noteItems.observe(this) { list ->
            allItems.clear()
            allItems.addAll(list)
            refreshList()
        }
        viewModel.jumpLocatorEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { uiState ->
                setResult(RESULT_OK, Intent().putExtra("extra_jump_locator_json", uiState.locator.toJSON().toString()))
                finish()
            }
        }
        // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed.
        lifecycleScope.launch { viewModel.initNote() }
        AnalyticsUtil.trackShow("rdify_ainvest_reader_notedetails_pageShow")
    }

    override fun isImmersiveMode(): Boolean {
        return true
    }

    override fun getStatusBarColor(): Int {
        return android.graphics.Color.TRANSPARENT
    }

    /**
     * A null click listener still marks the root as clickable, so taps on empty areas are consumed
     * by the root.
     */
    override fun initViews() {
        titleBar.visibility = View.GONE
        // isNavigationBarContrastEnforced exists only from API 29; turning it off keeps the system
        // from drawing a scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setupViews()
        setupInsets()
        binding.root.setOnClickListener(null)
        binding.backIv.throttleClick { finish() }
        binding.cancelTv.throttleClick { exitSelectionMode() }
        // Clearing the text fires onTextChanged, which resets the keyword, hides this button and
        // refilters; the keyboard is then reopened for a new search.
        binding.searchClean.throttleClick {
            binding.searchEt.setText("")
            KeyboardUtils.showSoftInput(binding.searchEt)
        }
        binding.topMoreIv.throttleClick { showMoreMenu() }
        // Switching tabs keeps selectedItems, so items chosen on the other tab stay selected and
        // still count in the title and in an export or delete.
        binding.noteTabLayout.throttleClick {
            currentTab = NoteListTab.NOTE
            refreshList()
        }
        binding.underlineTabLayout.throttleClick {
            currentTab = NoteListTab.UNDERLINE
            refreshList()
        }
        binding.searchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The keyword is trimmed, and every keystroke refilters the whole of allItems.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchKeyword = s?.toString()?.trim().orEmpty()
                binding.searchClean.isVisible = searchKeyword.isNotEmpty()
                refreshList()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Before the first emission allItems is empty, so both counts show 0.
        updateTabCounts()
    }

    /**
     * getSearchKeywordTitle returns the book title when it is not blank; otherwise the generic
     * notes string is used.
     */
    private fun updateTitle() {
        val title = getSearchKeywordTitle() ?: getString(ResR.string.str_notes)
        binding.titleTv.text = title
    }

    private fun getSearchKeywordTitle(): String? {
        return getBookTitle().takeIf { it.isNotBlank() }
    }

    /**
     * Empty results show the empty-state text and give the adapter an empty list. Tab counts and
     * selection UI are then refreshed, and the latter redraws every row.
     */
    private fun refreshList() {
        visibleItems.clear()
        visibleItems.addAll(computeVisibleList())
        if (visibleItems.isEmpty()) {
            binding.noNotesTv.isVisible = true
            binding.noteRecyclerView.isVisible = false
            adapter.setItems(mutableListOf())
        } else {
            binding.noNotesTv.isVisible = false
            binding.noteRecyclerView.isVisible = true
            adapter.setItems(visibleItems.toMutableList<ListItem?>())
        }
        updateTabCounts()
        refreshSelectionUi()
    }

    // 章节标题只在其后第一个匹配当前 tab 与关键词的条目前带出一次
    private fun computeVisibleList(): List<BaseNoteItem> {
        val result = mutableListOf<BaseNoteItem>()
        // Holds the latest header not yet emitted. A header with no matching item before the next
        // header is dropped: for [C1, N1, U1, C2, U2] with no keyword, NOTE gives [C1, N1] and
        // UNDERLINE gives [C1, U1, C2, U2].
        var pendingChapter: NoteChapterUiState? = null
        for (item in allItems) {
            // Item types other than the three handled here are skipped.
            when (item) {
                is NoteChapterUiState -> {
                    pendingChapter = item
                }
                is NoteUiState -> {
                    if (currentTab == NoteListTab.NOTE && matchesNoteKeyword(item, searchKeyword)) {
                        pendingChapter?.let { result.add(it) }
                        pendingChapter = null
                        result.add(item)
                    }
                }
                is UnderlineUiState -> {
                    if (currentTab == NoteListTab.UNDERLINE && matchesUnderlineKeyword(item, searchKeyword)) {
                        pendingChapter?.let { result.add(it) }
                        pendingChapter = null
                        result.add(item)
                    }
                }
            }
        }
        return result
    }

    /**
     * Counts come from allItems, so they ignore the search keyword; the inactive tab uses the
     * tertiary color, and its indicator is INVISIBLE, which keeps its layout space.
     */
    private fun updateTabCounts() {
        val noteCount = allItems.count { it is NoteUiState }
        val underlineCount = allItems.count { it is UnderlineUiState }
        binding.noteCountTv.text = noteCount.toString()
        binding.underlineCountTv.text = underlineCount.toString()
        val primaryColor = ContextCompat.getColor(this, R.color.reader_note_list_text_primary)
        val secondaryColor = ContextCompat.getColor(this, R.color.reader_note_list_text_tertiary)
        val isNoteTab = currentTab == NoteListTab.NOTE
        binding.noteTabTv.setTextColor(if (isNoteTab) primaryColor else secondaryColor)
        binding.noteCountTv.setTextColor(if (isNoteTab) primaryColor else secondaryColor)
        binding.underlineTabTv.setTextColor(if (isNoteTab) secondaryColor else primaryColor)
        binding.underlineCountTv.setTextColor(if (isNoteTab) secondaryColor else primaryColor)
        binding.noteIndicatorView.visibility = if (isNoteTab) View.VISIBLE else View.INVISIBLE
        binding.underlineIndicatorView.visibility = if (isNoteTab) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Called after every list or selection change; notifyDataSetChanged makes each row re-read
     * selectionMode and selectedPredicate.
     */
    private fun refreshSelectionUi() {
        adapter.selectionMode = selectionMode
        adapter.notifyDataSetChanged()
        binding.titleTv.text = if (selectionMode) {
            getString(ResR.string.str_notedetail_selectnotes, selectedItems.size)
        } else {
            getSearchKeywordTitle() ?: getString(ResR.string.str_notes)
        }
        binding.topMoreIv.visibility = if (selectionMode) View.INVISIBLE else View.VISIBLE
        binding.cancelTv.isVisible = selectionMode
        setBottomBarVisible(selectionMode)
        updateRecyclerPadding()

        // 全选按钮文案需永远反映"当前 tab 列表是否已全选"，不仅限于选择模式
        val selectableItems = filterNotesAndUnderlines(visibleItems)
        // An empty list is never "all selected". With three visible notes and two selected, the
        // label offers select-all; once all three are selected, it offers cancel-all.
        val allSelected = selectableItems.isNotEmpty() && selectableItems.all { it in selectedItems }
        binding.selectAllTv.setText(if (allSelected) ResR.string.str_notedetail_cselectall else ResR.string.str_notedetail_selectall)
        binding.selectAllIv.setImageResource(
            if (allSelected) R.drawable.ic_note_list_selection_cancel_all
            else R.drawable.ic_note_list_selection_select_all
        )
    }

    /**
     * If any visible note or underline is unselected, all of them are selected; otherwise only the
     * visible ones are removed, and selections hidden by the tab or keyword stay.
     */
    private fun toggleSelectAll() {
        val selectableItems = filterNotesAndUnderlines(visibleItems)
        if (selectableItems.isEmpty()) {
            selectedItems.addAll(selectableItems)
        } else if (selectableItems.any { it !in selectedItems }) {
            selectedItems.addAll(selectableItems)
        } else {
            selectedItems.removeAll(selectableItems.toSet())
        }
        refreshSelectionUi()
    }

    /**
     * Sets up the list with its layout manager, divider and adapter, and wires the bottom bar's
     * select-all, export and delete buttons.
     */
    private fun setupViews() {
        val recyclerView = binding.noteRecyclerView
        val context = recyclerView.context
        recyclerView.setLinearLayoutManagerWithScrollControl()
            .addColorDivider(
                context.resources.getColor(com.solviria.app.core.R.color.core_color_transparent),
                0,
                1,
                true,
                resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0)
            )
            .adapter = adapter
        binding.selectAllLayout.throttleClick { toggleSelectAll() }
        // Filtering allItems exports the selection in list order, since the identity set itself
        // has no order; chapter headers are never selected, so none are exported here.
        binding.exportLayout.throttleClick { exportItems(allItems.filter { selectedItems.contains(it) }) }
        // Deletes take the set's own iteration order.
        binding.deleteLayout.throttleClick { deleteItems(selectedItems.toList()) }
    }

    /**
     * An empty list opens no dialog; the lambda configures the shown VipDialog as its receiver.
     */
    private fun exportItems(items: List<BaseNoteItem>) {
        if (items.isEmpty()) return
        VipDialogHelper.showVipDialog(this, "note_export") {
            setupExportDialog(items, this)
        }
    }

    private fun toggleItemSelection(item: BaseNoteItem) {
        if (selectedItems.contains(item)) selectedItems.remove(item) else selectedItems.add(item)
        refreshSelectionUi()
    }

    /**
     * Nothing is deleted until the user confirms in the dialog.
     */
    private fun deleteItems(items: List<BaseNoteItem>) {
        if (items.isEmpty()) return
        VipDialogHelper.showVipDialog(this, "note_delete_confirm") {
            setupDeleteDialog(items, this)
        }
    }

    private fun exitSelectionMode() {
        selectionMode = false
        selectedItems.clear()
        refreshSelectionUi()
    }

    /**
     * Any earlier selection is cleared, so a new selection session always starts empty.
     */
    private fun enterSelectionMode() {
        selectionMode = true
        selectedItems.clear()
        refreshSelectionUi()
    }

    /**
     * Any earlier popup is dismissed first. The lifecycle owner lets the popup follow the
     * activity's lifecycle.
     */
    private fun showMoreMenu() {
        moreMenuBalloon?.dismiss()
        val balloon = Balloon.Builder(this)
            .setLayout(R.layout.popup_note_list_top_more_menu)
            .setIsVisibleArrow(false)
            .setElevation(4)
            .setWidth(Int.MIN_VALUE)
            .setHeight(Int.MIN_VALUE)
            .setMarginRightResource(com.solviria.app.core.R.dimen.dp_10)
            .setCornerRadiusResource(R.dimen.note_list_top_more_menu_radius)
            .setBackgroundColorResource(R.color.reader_color_dialog_bg_2)
            .setBalloonAnimation(BalloonAnimation.NONE)
            .setDismissWhenTouchOutside(true)
            .setDismissWhenShowAgain(true)
            .setLifecycleOwner(this)
            .build()
        moreMenuBalloon = balloon
        // The negative offset of the icon's bottom padding places the popup at the icon's drawn
        // bottom edge rather than its padded bounds.
        balloon.showAsDropDown(binding.topMoreIv, 0, -binding.topMoreIv.paddingBottom)
        // The menu's click listeners are found in the content view after the popup is shown.
        val menuContent = balloon.getContentView()
        menuContent.findViewById<View>(R.id.menuSelectLayout).throttleClick {
            balloon.dismiss()
            enterSelectionMode()
        }
        menuContent.findViewById<View>(R.id.menuExportAllLayout).throttleClick {
            balloon.dismiss()
            exportAllNotes()
        }
    }

    /**
     * Exports every note and underline from both tabs, whatever the current tab, keyword or
     * selection.
     */
    private fun exportAllNotes() {
        val items = filterNotesAndUnderlines(allItems)
        exportItems(items)
    }

    /**
     * Any dismissal, whether from the close button, dismissDialogs or DismissRunnable, resets the
     * export state, which also makes runAfterExport's reference check fail.
     */
    private fun showExportGenerating(itemCount: Int) {
        exportDialog = VipDialogHelper.showVipDialog(this, "note_export_generating") {
            setupGeneratingDialog(this@NoteListActivity, itemCount, this)
        }.apply {
            doOnDismiss { resetExportState(this@NoteListActivity) }
        }
    }

    /**
     * The file name uses the book title, or the generic notes string when the title is blank.
     * Success goes through runAfterExport; failure closes the progress dialog and shows a toast.
     */
    private fun exportToFile(items: List<BaseNoteItem>) {
        val fileName = NoteExporter.buildFileName(
            getBookTitle().takeIf { !it.isBlank() } ?: getString(ResR.string.str_notes),
            getString(ResR.string.str_notes)
        )
        // dispatcher holds the application context, which is what NoteExporter receives rather
        // than the activity.
        val dispatcher = applicationContext
        lifecycleScope.launch {
            runCatching {
                // IO 线程执行文件写入，完成后回到主线程继续处理
                withContext(Dispatchers.IO) {
                    NoteExporter.exportNotes(dispatcher, fileName, items)
                }
            }.onSuccess { file ->
                runAfterExport { openExportSuccess(file) }
            }.onFailure {
                dismissDialogs()
                ToastUtils.showShort(ResR.string.str_note_list_export_txt_failed)
            }
        }
    }

    private fun openExportSuccess(file: File) {
        NoteExportSuccessActivity.start(
            this,
            NoteExportSuccessActivity.State(
                filePath = file.absolutePath,
                fileName = file.name,
                fileSizeBytes = file.length(),
                coverPath = ReaderRepository.getReadingBookInfoFlow()?.value?.bookCover.orEmpty()
            ),
            isNightMode()
        )
    }

    /**
     * A bottom sheet that can be dragged away through gestureRootView.
     */
    private fun setupExportDialog(items: List<BaseNoteItem>, dialog: VipDialog) {
        dialog.setLayoutRes(R.layout.dialog_note_export)
        dialog.setGestureDismissData(GestureDismissData(true, R.id.gestureRootView))
        // Copy closes the sheet after copying. Export closes it first, then shows the progress
        // dialog, and only then starts the file write.
        dialog.onBindView { dialogBinding: DragDismissDialogBinding ->
            dialogBinding.copyTextLayout.throttleClick {
                copyItems(items)
                AnalyticsUtil.trackPress("rdify_ainvest_reader_notedetails_copyBtn")
                dialog.dismiss()
            }
            dialogBinding.exportTxtLayout.throttleClick {
                dialog.dismiss()
                showExportGenerating(items.size)
                exportToFile(items)
                AnalyticsUtil.trackPress("rdify_ainvest_reader_notedetails_export")
            }
        }
        // Window gravity and animations are set here on init, once the dialog's window is
        // available.
        dialog.doOnInit {
            dialog.dialog?.window?.apply {
                setGravity(Gravity.BOTTOM)
                setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
            }
            dialog.view?.setBackgroundColor(ContextCompat.getColor(this@NoteListActivity, R.color.reader_note_list_page_bg))
        }
    }

    /**
     * Confirming runs performDelete before the sheet closes; cancel only closes it.
     */
    private fun setupDeleteDialog(items: List<BaseNoteItem>, dialog: VipDialog) {
        dialog.setLayoutRes(R.layout.dialog_note_delete_confirm)
        dialog.onBindView { dialogBinding: ButtonDialogBinding ->
            dialogBinding.cancelButton.throttleClick { dialog.dismiss() }
            dialogBinding.deleteButton.throttleClick {
                performDelete(items)
                dialog.dismiss()
            }
        }
        dialog.doOnInit {
            dialog.dialog?.window?.apply {
                setGravity(Gravity.BOTTOM)
                setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
            }
            dialog.view?.setBackgroundColor(ContextCompat.getColor(this@NoteListActivity, R.color.reader_note_list_page_bg))
        }
    }

    // 生成中弹窗：不可取消，居中显示且不加背景遮罩
    private fun configureNoDimDialog(dialog: VipDialog) {
        dialog.setDialogCancelable(false)
        dialog.setCancelOnTouchOutside(false)
        dialog.dialog?.window?.apply {
            setGravity(Gravity.CENTER)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0f)
        }
    }

    /**
     * The binding and start time are stored on the activity when the view binds, so the 900 ms
     * minimum counts from then. Progress starts at 8, and the close button dismisses the dialog,
     * which resets the export state.
     */
    private fun setupGeneratingDialog(activity: NoteListActivity, itemCount: Int, dialog: VipDialog) {
        dialog.setLayoutRes(R.layout.dialog_note_export_generating)
        dialog.onBindView { dialogBinding: BaseBlurDialogBinding ->
            activity.exportBinding = dialogBinding
            activity.exportStartTime = SystemClock.uptimeMillis()
            activity.applyBlurBackground(dialogBinding.blurView)
            dialogBinding.descView.text = dialog.getString(ResR.string.str_note_processing, itemCount)
            dialogBinding.progressBar.progress = 8
            activity.startGeneratingAnimation(dialogBinding)
            dialogBinding.closeLayout.throttleClick { dialog.dismiss() }
        }
        // The window is centered, kept undimmed, and fixed at dp_220 wide with wrap-content
        // height.
        dialog.doOnInit {
            configureNoDimDialog(dialog)
            dialog.dialog?.window?.apply {
                setLayout(
                    dialog.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_220),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0f)
            }
        }
    }

    // 生成中弹窗至少展示 900ms，再把进度补满后关闭并执行回调
    private fun runAfterExport(onFinished: () -> Unit) {
        // With no bound dialog (never bound or already dismissed) the callback runs at once
        // without waiting.
        val binding = exportBinding ?: return onFinished()
        val root = window.decorView
        // If the dialog bound 300 ms ago the wait is 600 ms; after 1200 ms it is 0.
        val delay = maxOf(900L - (SystemClock.uptimeMillis() - exportStartTime), 0L)
        root.postDelayed({
            // If the dialog was dismissed or replaced during the wait, the progress fill is
            // skipped, but the callback still runs.
            if (exportBinding === binding) finishExportProgress(binding, onFinished) else onFinished()
        }, delay)
    }

    /**
     * Stops the 8→88 run, fills from the current value to 100 in 220 ms, then after 120 ms closes
     * the dialog and runs onFinished.
     */
    private fun finishExportProgress(dialogBinding: BaseBlurDialogBinding, onFinished: () -> Unit) {
        cancelExportAnimator()
        val progressBar = dialogBinding.progressBar
        val animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, 100).apply {
            duration = 220L
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // onAnimationEnd also runs when the animator is cancelled, so onFinished is
                    // still posted in that case; the reference check keeps a newer animator from
                    // being cleared.
                    if (exportAnimator === animation) exportAnimator = null
                    // Posted on the window, as a dialog closed meanwhile has a detached root that
                    // would never run it.
                    window.decorView.postDelayed(DismissRunnable(this@NoteListActivity, onFinished), 120L)
                }
            })
        }
        animator.start()
        exportAnimator = animator
    }

    /**
     * Used on export failure and in onDestroy; it clears the binding so any pending runAfterExport
     * skips its progress fill.
     */
    private fun dismissDialogs() {
        cancelExportAnimator()
        exportDialog?.dismissAllowingStateLoss()
        exportDialog = null
        exportBinding = null
    }

    /**
     * Closes the generating dialog and clears its references before invoking onFinished, so the
     * success screen opens only after the dialog is gone.
     */
    private inner class DismissRunnable(
        private val activity: NoteListActivity,
        private val onFinished: () -> Unit
    ) : Runnable {
        override fun run() {
            activity.exportDialog?.dismissAllowingStateLoss()
            activity.exportDialog = null
            activity.exportBinding = null
            onFinished()
        }
    }

    /**
     * The fallback padding applies before any insets arrive. The listener raises bottomInset to
     * the navigation bar height but never below the fallback, and it returns the insets
     * unconsumed. Insets are requested at once if the list is attached, or else once on first
     * attach, after which the attach listener removes itself.
     */
    private fun setupInsets() {
        val fallbackBottom = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_25)
        bottomInset = fallbackBottom
        updateRecyclerPadding()
        val activity = this
        ViewCompat.setOnApplyWindowInsetsListener(binding.noteRecyclerView) { _, insets ->
            activity.bottomInset = maxOf(fallbackBottom, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            activity.updateRecyclerPadding()
            insets
        }
        if (binding.noteRecyclerView.isAttachedToWindow) ViewCompat.requestApplyInsets(binding.noteRecyclerView)
        else binding.noteRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    /**
     * The bottom padding is the larger of the selection padding and the inset; with an inset of 48
     * px and selection padding of 120 px, it is 120 in selection mode and 48 otherwise.
     */
    private fun updateRecyclerPadding() {
        val selectionPadding = if (selectionMode) {
            resources.getDimensionPixelSize(R.dimen.note_list_selection_recycler_bottom_padding)
        } else {
            resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0)
        }
        binding.noteRecyclerView.setPadding(
            binding.noteRecyclerView.paddingLeft,
            binding.noteRecyclerView.paddingTop,
            binding.noteRecyclerView.paddingRight,
            maxOf(selectionPadding, bottomInset)
        )
    }

    /**
     * The clipboard gets the Markdown built by exportNotesMarkdown from exactly the given items.
     */
    private fun copyItems(items: List<BaseNoteItem>) {
        ClipboardUtils.copyText(items.exportNotesMarkdown())
        ToastUtils.showShort(ResR.string.str_copied_suc)
    }

    /**
     * Selection mode is exited first, which clears the selection; then each note or underline runs
     * its own delete action, and chapter headers are skipped.
     */
    private fun performDelete(items: List<BaseNoteItem>) {
        exitSelectionMode()
        for (item in items) {
            when (item) {
                is NoteUiState -> item.onClickDeleteAction()
                is UnderlineUiState -> item.onClickDeleteAction()
            }
        }
    }

    /**
     * Blurs the window's decor view behind the card with a radius of 5 and clears each frame with
     * the root's background; clipping to the background outline keeps the blur inside the card's
     * shape.
     */
    private fun applyBlurBackground(blurView: BlurView) {
        val rootView = window.decorView as ViewGroup
        blurView.setupWith(rootView)
            .setBlurRadius(5f)
            .setFrameClearDrawable(rootView.background)
        blurView.clipToOutline = true
        blurView.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * Runs 8→88 over 900 ms, matching the minimum display time; the rest is filled by
     * finishExportProgress.
     */
    private fun startGeneratingAnimation(dialogBinding: BaseBlurDialogBinding) {
        cancelExportAnimator()
        exportAnimator = ObjectAnimator.ofInt(dialogBinding.progressBar, "progress", 8, 88).apply {
            duration = 900L
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun showBottomBar() {
        val bottomBar = binding.bottomActionCardView
        // This runs from a post, so it stops if the bar was hidden again before the post arrived.
        if (!bottomBarVisible) return
        // 先 invisible 布局完成 → top 更新 → post 拿到偏移量后再显示
        bottomBar.translationY = getBottomBarHiddenOffset()
        bottomBar.visibility = View.VISIBLE
        animateBottomBar(0f)
    }

    /**
     * Runs only at the end of a hide slide; the translation is reset so the next show starts from
     * a known state.
     */
    private fun hideBottomBar() {
        val bottomBar = binding.bottomActionCardView
        bottomBar.visibility = View.GONE
        bottomBar.translationY = 0f
    }

    // 隐藏偏移：父布局高度减去卡片顶部；结果不为正时退回卡片高度加下边距
    private fun getBottomBarHiddenOffset(): Float {
        val bottomBar = binding.bottomActionCardView
        val parentHeight = (bottomBar.parent as? View ?: binding.root).height
        // With a parent 2000 px tall and the card's top at 1800, the offset is 200; a parent not
        // yet laid out gives 0 or less, which falls back to the card height plus its bottom
        // margin.
        val offset = parentHeight - bottomBar.top
        if (offset > 0) return offset.toFloat()
        val margin = (bottomBar.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        return (bottomBar.height + margin).toFloat()
    }

    /**
     * onEnd runs only if the bar is still meant to be hidden when the animation ends, so a hide
     * that a new show cancels never sets the bar to GONE.
     */
    private fun animateBottomBar(targetTranslationY: Float, onEnd: (() -> Unit)? = null) {
        val bottomBar = binding.bottomActionCardView
        val animator = ObjectAnimator.ofFloat(bottomBar, View.TRANSLATION_Y, targetTranslationY).apply {
            duration = 220L
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (bottomBarAnimator === animation) bottomBarAnimator = null
                    if (!bottomBarVisible) onEnd?.invoke()
                }
            })
        }
        bottomBarAnimator = animator
        animator.start()
    }

    /**
     * Repeated calls with the same state do nothing, so the many refreshSelectionUi calls do not
     * restart the slide.
     */
    private fun setBottomBarVisible(visible: Boolean) {
        if (bottomBarVisible == visible) return
        bottomBarVisible = visible
        val bottomBar = binding.bottomActionCardView
        bottomBarAnimator?.cancel()
        if (visible) {
            // INVISIBLE 占位完成布局，post 拿到 top 后再显示并动画
            bottomBar.visibility = View.INVISIBLE
            bottomBar.post { showBottomBar() }
        } else {
            animateBottomBar(getBottomBarHiddenOffset()) { hideBottomBar() }
        }
    }

    /**
     * Closes the popup and the export dialog, and cancels the progress animation, before the
     * activity is torn down.
     */
    override fun onDestroy() {
        moreMenuBalloon?.dismiss()
        dismissDialogs()
        super.onDestroy()
    }

    /**
     * The field is cleared before cancelling, so the end listener's reference check finds null and
     * leaves any newer animator alone.
     */
    private fun cancelExportAnimator() {
        val animator = exportAnimator
        exportAnimator = null
        animator?.cancel()
    }

    /**
     * Runs on every dismissal of the generating dialog, so no later step sees a dialog or binding
     * that is already gone.
     */
    private fun resetExportState(activity: NoteListActivity) {
        activity.cancelExportAnimator()
        activity.exportDialog = null
        activity.exportBinding = null
    }
}
