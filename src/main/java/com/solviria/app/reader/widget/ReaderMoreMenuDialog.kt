/*
 * Builds the reader's bottom "more" menu: a book header (title, chapter subtitle, page count,
 * cover) and a list of actions. Callers set fields through the setters and callback properties
 * before the dialog is shown. `initViews` then reads that state once in `bindContent` to set
 * visibility, enabled state and labels. Most taps dismiss the dialog and then run their callback,
 * but the timer, rename/delete and emotion rows follow their own rules. After binding, only
 * `updateEmotionEnhancementState`, `setUiState` and the share `LiveData` change the live views;
 * the other setters just store values.
 */
package com.solviria.app.reader.widget

import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Switch
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.core.utils.GlideImageLoader
import app.gesture.GestureDismissData
import app.image.source.ImageResource
import com.solviria.app.reader.R
import app.reader.databinding.ReaderOptionsBinding
import com.solviria.app.reader.page.uistate.TimerUiState
import com.solviria.app.reader.utils.resolveTextColor
import com.solviria.app.reader.utils.defaultCoverFor
import app.log.ReaderLogger
import feature.emotion.EmotionEnhancementState

/**
 * 阅读器"更多"菜单底部对话框
 */
class ReaderMoreMenuDialog : BaseBindingDialog<ReaderOptionsBinding>() {

    /**
     * Shown as the header subtitle, with the "unknown" string when blank; `chapterTitleProperty`
     * reads and writes it.
     */
    private var chapterTitle: String = ""
    private var bookCoverUrl: String = ""
    private var bookTitle: String = ""
    private var pageCount: Int = 0
    /**
     * Gates both rename and delete: their enabled and clickable flags, a 40% alpha, and an early
     * return in each click handler.
     */
    private var isDeleteEnabled: Boolean = true
    private var isSearchVisible: Boolean = true
    private var isBookmarkVisible: Boolean = true
    private var isNotesVisible: Boolean = true
    private var isTimerVisible: Boolean = true
    private var isMenuCategoryVisible: Boolean = false
    /**
     * Becomes true near the end of `bindContent`, so emotion-state updates that arrive earlier are
     * only stored and get drawn during binding.
     */
    private var isContentBound = false
    private var isBookmarkedState: Boolean = false
    /**
     * While this stays `Undetermined`, the emotion row is hidden.
     */
    private var emotionEnhancementUiState: EmotionEnhancementState = EmotionEnhancementState.Undetermined

    /**
     * 计时器入口是否始终可用；为 false 时仅在计时运行中可用。
     */
    private var isTimerAlwaysEnabled: Boolean = true
    /**
     * If always-enabled is false and no timer is running, this is false: the timer row turns grey
     * and a tap calls `timerDisabledCallback` instead of `timerCallback`.
     */
    private val isTimerEnabled: Boolean get() = isTimerAlwaysEnabled || uiState.isTimerRunning

    /**
     * Each action callback runs after `dismiss()`; a null callback means the tap only closes the
     * menu.
     */
    var shareCallback: (() -> Unit)? = null
    var searchCallback: (() -> Unit)? = null
    var bookmarkCallback: (() -> Unit)? = null
    var notesCallback: (() -> Unit)? = null
    var timerCallback: (() -> Unit)? = null
    /**
     * Runs only when the timer row is tapped while disabled, and the dialog stays open.
     */
    var timerDisabledCallback: (() -> Unit)? = null
    var renameCallback: (() -> Unit)? = null
    var deleteCallback: (() -> Unit)? = null
    /**
     * Receives the state current at tap time; the dialog is not dismissed.
     */
    var emotionEnhancementCallback: ((EmotionEnhancementState) -> Unit)? = null
    var translationSettingsCallback: (() -> Unit)? = null

    /** 分享按钮可见性 */
    private var isShareButtonVisible: LiveData<Boolean> = MutableLiveData(false)

    /** 计时器 UI 状态 */
    private var uiState: TimerUiState = TimerUiState.createDefault()

    /**
     * Swipe-to-dismiss works on the `moreMenuRoot` view, with `flyt_cancel` as the drag handle.
     */
    private val dialogConfig = GestureDismissData(
        enabled = true,
        gestureRootViewResId = R.id.moreMenuRoot,
        gestureHandleViewIdRes = listOf(R.id.flyt_cancel)
    )

    override fun getGestureDismissData(): GestureDismissData = dialogConfig

    override fun getLayoutId(): Int = R.layout.dialog_reader_more_menu

    /**
     * Cancelable dialog anchored to the bottom of the window, using the shared bottom-sheet
     * enter/exit animation.
     */
    override fun initWindow() {
        isCancelable = true
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    /** 章节标题 */
    var chapterTitleProperty: String
        get() = chapterTitle
        set(value) { chapterTitle = value }

    /**
     * Listeners are wired first, then the stored fields are bound. The observer is attached last
     * and sets share visibility again when it delivers a value.
     */
    override fun initViews() {
        bindClickListeners()
        bindContent()
        // 观察分享按钮可见性
        isShareButtonVisible.observe(this) { visible ->
            binding.ivShare.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private fun bindClickListeners() {
        binding.flytCancel.throttleClick {
            dismiss()
        }

        // Posting waits until the view is attached and laid out, so accessibility focus lands on
        // the close control when the menu opens.
        binding.flytCancel.post {
            binding.flytCancel.performAccessibilityAction(
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                null
            )
        }

        binding.ivShare.throttleClick {
            dismiss()
            shareCallback?.invoke()
        }

        binding.menuSearchContent.throttleClick {
            dismiss()
            searchCallback?.invoke()
        }

        binding.menuBookmark.throttleClick {
            dismiss()
            bookmarkCallback?.invoke()
        }

        binding.menuNotes.throttleClick {
            dismiss()
            notesCallback?.invoke()
        }

        // The timer row stays clickable even when disabled, since `updateTimerUi` forces it, so
        // this branch can report the disabled case without closing the menu.
        binding.menuTimer.throttleClick {
            if (!isTimerEnabled) {
                timerDisabledCallback?.invoke()
                return@throttleClick
            }
            dismiss()
            timerCallback?.invoke()
        }

        binding.menuRename.throttleClick {
            if (!isDeleteEnabled) return@throttleClick
            dismiss()
            renameCallback?.invoke()
        }

        binding.menuDelete.throttleClick {
            if (!isDeleteEnabled) return@throttleClick
            dismiss()
            deleteCallback?.invoke()
        }

        // The switch does not flip here; it changes only when `updateEmotionEnhancementState`
        // receives a different state.
        binding.menuEmotionEnhancement.throttleClick {
            emotionEnhancementCallback?.invoke(emotionEnhancementUiState)
        }

        binding.menuTranslationSettings.throttleClick {
            dismiss()
            translationSettingsCallback?.invoke()
        }

    }

    /**
     * Applies every stored field to the views once; setters called after this do not redraw,
     * except the timer and emotion paths.
     */
    private fun bindContent() {
        val ctx = requireContext()
        binding.ivShare.visibility = if (isShareButtonVisible.value == true) View.VISIBLE else View.GONE
        // The title picks a colour index that serves as the cover placeholder and error colour and
        // sets the fallback title's text colour.
        val coverIndex = bookTitle.defaultCoverFor()
        // 标题（等同于 bookTitle，供页头文字显示）
        val titleTextView = binding.tvBookTitle
        titleTextView.text = bookTitle
        // 副标题：为空时显示“未知”
        binding.tvBookAuthor.text = chapterTitle.ifBlank { ctx.getString(com.solviria.app.resource.R.string.str_unknown) }
        // 页数
        binding.tvNoteCount.text = pageCount.toString()

        // 封面图片与文字
        binding.defaultCoverTv.text = bookTitle
        binding.defaultCoverTv.setTextColor(ContextCompat.getColor(ctx, coverIndex.resolveTextColor()))
        binding.defaultCoverTv.visibility = View.VISIBLE
        // The title text stays over the cover unless a non-blank URL loads; on failure the error
        // colour shows with the title still visible.
        GlideImageLoader.loadImage(ctx,
            ImageResource.DrawablePath(bookCoverUrl),
            binding.ivBookCover,
            placeholder = ImageResource.ColorSource(coverIndex),
            error = ImageResource.ColorSource(coverIndex),
            onLoadSuccess = { binding.defaultCoverTv.visibility = if (bookCoverUrl.isBlank()) View.VISIBLE else View.GONE }
        )

        // 菜单项可见性
        binding.menuSearchContent.visibility = if (isSearchVisible) View.VISIBLE else View.GONE
        binding.menuNotes.visibility = if (isNotesVisible) View.VISIBLE else View.GONE
        binding.cardTranslationSettings.visibility = if (isMenuCategoryVisible) View.VISIBLE else View.GONE
        binding.menuTimer.visibility = if (isTimerVisible) View.VISIBLE else View.GONE
        // Must run before `updateNotesSectionVisibility`, which reads the bookmark row's
        // visibility.
        updateBookmarkUi()

        binding.menuRename.isEnabled = isDeleteEnabled
        binding.menuDelete.isEnabled = isDeleteEnabled
        binding.menuRename.isClickable = isDeleteEnabled
        binding.menuDelete.isClickable = isDeleteEnabled
        if (!isDeleteEnabled) {
            binding.menuRename.alpha = 0.4f
            binding.menuDelete.alpha = 0.4f
        }

        updateNotesSectionVisibility()
        updateTimerUi()
        updateTimerLabel()

        // Set before `updateEmotionUi` so later state changes redraw directly.
        isContentBound = true
        updateEmotionUi()
    }

    /**
     * The timer card also holds the emotion row, so it is hidden only when the timer is hidden and
     * the state is `Undetermined`. For example, timer hidden and `Enabled`: the card is shown and
     * the divider is gone.
     */
    private fun updateEmotionUi() {
        val state = emotionEnhancementUiState
        val isFullMode = state is EmotionEnhancementState.Undetermined
        binding.cardTimer.visibility = if (!isTimerVisible && isFullMode) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // The divider separates the timer row from the emotion row, so it appears only when both
        // are shown.
        binding.aboveExpressiveDivider.visibility = if (isTimerVisible && !isFullMode) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // 未确定状态下隐藏情绪增强入口
        when (state) {
            is EmotionEnhancementState.Undetermined -> {
                binding.menuEmotionEnhancement.visibility = View.GONE
            }
            is EmotionEnhancementState.Disabled -> {
                // Disabled still shows a clickable row, dimmed to 40%. The switch only mirrors
                // `isEmotionEnhancementEnabled`; it is neither clickable nor focusable, so taps go
                // to the row.
                binding.menuEmotionEnhancement.visibility = View.VISIBLE
                binding.menuEmotionEnhancement.alpha = 0.4f
                binding.menuEmotionEnhancement.isEnabled = true
                binding.menuEmotionEnhancement.isClickable = true
                binding.emotionEnhancementSwitch.isEnabled = true
                binding.emotionEnhancementSwitch.isClickable = false
                binding.emotionEnhancementSwitch.isFocusable = false
                binding.emotionEnhancementSwitch.isChecked = state.isEmotionEnhancementEnabled
            }
            is EmotionEnhancementState.Enabled -> {
                binding.menuEmotionEnhancement.visibility = View.VISIBLE
                binding.menuEmotionEnhancement.alpha = 1f
                binding.menuEmotionEnhancement.isEnabled = true
                binding.menuEmotionEnhancement.isClickable = true
                binding.emotionEnhancementSwitch.isEnabled = true
                binding.emotionEnhancementSwitch.isClickable = false
                binding.emotionEnhancementSwitch.isFocusable = false
                binding.emotionEnhancementSwitch.isChecked = state.isEmotionEnhancementEnabled
            }
        }
        // The delegate is set on each refresh so screen readers announce the row as a checkable
        // switch, with the checked state read from the inner switch when the node is built.
        ViewCompat.setAccessibilityDelegate(
            binding.menuEmotionEnhancement,
            object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = Switch::class.java.name
                    info.isCheckable = true
                    info.isChecked = binding.emotionEnhancementSwitch.isChecked
                }
            }
        )
    }

    /**
     * With search and notes shown and bookmark hidden, the top divider is shown and the bottom one
     * is gone; a divider only appears between two visible rows.
     */
    private fun updateNotesSectionVisibility() {
        val bookmarkVisible = binding.menuBookmark.visibility == View.VISIBLE
        val notesVisible = isNotesVisible
        val topSeparatorVisible = isSearchVisible &&
            (bookmarkVisible || notesVisible)
        val bottomSeparatorVisible = bookmarkVisible && notesVisible
        binding.dividerSearch.visibility = if (topSeparatorVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.dividerBookmark.visibility = if (bottomSeparatorVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * The bookmarked flag swaps the icon and label between add and delete.
     */
    private fun updateBookmarkUi() {
        binding.menuBookmark.visibility = if (isBookmarkVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.ivBookmarkIcon.setImageResource(
            if (isBookmarkedState) R.drawable.ic_reader_more_bookmark_delete
            else R.drawable.ic_reader_more_bookmark_add
        )
        binding.tvBookmarkTitle.setText(
            if (isBookmarkedState) com.solviria.app.resource.R.string.str_delete_bookmark
            else com.solviria.app.resource.R.string.str_add_bookmark
        )
    }

    /**
     * Colours follow `isTimerEnabled`: grey title, countdown and icon tint when disabled, and the
     * arrow is hidden.
     */
    private fun updateTimerUi() {
        val ctx = requireContext()
        val disabledColor = ContextCompat.getColor(ctx, R.color.reader_color_search_result_disable)
        val normalColor = ContextCompat.getColor(ctx, R.color.reader_color_text_1)
        val countdownColor = ContextCompat.getColor(ctx, R.color.reader_color_menu_countdown)

        val enabled = isTimerEnabled

        // 确保组件始终可点击，不论状态，以进行回调
        binding.menuTimer.apply {
            isEnabled = true
            isClickable = true
        }

        // 标签颜色随可用状态变化
        binding.tvTimerTitle.setTextColor(if (enabled) normalColor else disabledColor)
        binding.tvTimerCountdown.setTextColor(if (enabled) countdownColor else disabledColor)

        // 图标颜色过滤器
        if (enabled) {
            binding.timerIcon.clearColorFilter()
        } else {
            binding.timerIcon.setColorFilter(disabledColor)
        }

        // 箭头仅在可用时显示
        binding.ivTimerArrow.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * The countdown text is updated on every call but shown only while a timer is running.
     */
    private fun updateTimerLabel() {
        binding.tvTimerCountdown.visibility = if (uiState.isTimerRunning) View.VISIBLE else View.GONE
        binding.tvTimerCountdown.text = uiState.remainingTime
    }

    /**
     * 更新情绪增强 UI 状态
     */
    fun updateEmotionEnhancementState(newState: EmotionEnhancementState) {
        // A state equal to the current one is ignored, so repeated pushes cause no redraw.
        if (newState != emotionEnhancementUiState) {
            ReaderLogger.debug(tag, "updateEmotionEnhancementUiState: newState=$newState")
            emotionEnhancementUiState = newState
            if (isContentBound) updateEmotionUi()
        }
    }

    /**
     * These setters only store values, so they take effect when `bindContent` runs.
     */
    fun setNotesVisible(visible: Boolean) {
        isNotesVisible = visible
    }

    fun setSearchVisible(visible: Boolean) {
        isSearchVisible = visible
    }

    fun setBookmarkVisible(visible: Boolean) {
        isBookmarkVisible = visible
    }

    fun setTimerVisible(visible: Boolean) {
        isTimerVisible = visible
    }

    fun setTimerAlwaysEnabled(enabled: Boolean) {
        isTimerAlwaysEnabled = enabled
    }

    fun setMenuCategoryVisible(visible: Boolean) {
        isMenuCategoryVisible = visible
    }

    fun setBookmarkState(isBookmarked: Boolean) {
        isBookmarkedState = isBookmarked
    }

    fun setPageTotal(total: Int) {
        pageCount = total
    }

    fun setBookTitle(title: String) {
        bookTitle = title
    }

    fun setBookCoverUrl(url: String) {
        bookCoverUrl = url
    }

    fun setDeleteEnabled(enabled: Boolean) {
        isDeleteEnabled = enabled
    }

    fun setShareButtonVisible(visible: LiveData<Boolean>) {
        isShareButtonVisible = visible
    }

    /**
     * Stores the state without touching views, for use before the dialog is bound.
     */
    fun setTimerUiState(state: TimerUiState) {
        uiState = state
    }

    /**
     * Also redraws the timer colours and countdown at once, so it touches the bound views
     * directly.
     */
    fun setUiState(state: TimerUiState) {
        uiState = state
        updateTimerUi()
        updateTimerLabel()
    }

}
