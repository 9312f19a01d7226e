/*
 * A bottom-sheet dialog that lets the user choose the reader's text-to-speech loop mode and writes
 * the choice to the activity-scoped ReaderViewModel's ttsViewModel. After the view is created, it
 * binds the layout, sets up bottom padding for the navigation bar, wires the close controls and
 * the four mode cards, and marks the current mode as selected. Picking a card stores the mode,
 * updates the check icons and closes the dialog. If binding fails, the error is logged and each
 * setup step returns early, so the layout is left unwired.
 */
package com.solviria.app.reader.widget

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.core.utils.SystemBarsUtils
import app.gesture.GestureDismissData
import app.log.ReaderLogger
import com.solviria.app.reader.R
import app.reader.databinding.LoopModeBinding
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.tts.TtsLoopPlaybackMode

/**
 * 阅读页循环播放模式选择弹窗。
 */
class LoopPlaybackDialog : BaseDialog() {

    companion object {
        fun newInstance() = LoopPlaybackDialog()
    }

    private var binding: LoopModeBinding? = null
    /**
     * Scoped to the hosting activity, so a mode set here is the same one the reader page's
     * ViewModel holds.
     */
    private val readerViewModel: ReaderViewModel by activityViewModels()

    // 手势下滑关闭配置：以 img_slide_close 作为拖动把手
    private val sheetConfig = GestureDismissData(
        enabled = true,
        gestureRootViewResId = R.id.rl_content,
        gestureHandleViewIdRes = listOf(R.id.img_slide_close)
    )

    override fun getLayoutId(): Int = R.layout.dialog_loop_playback

    override fun getGestureDismissData(): GestureDismissData = sheetConfig

    override fun onDialogAttached() {
    }

    fun onResumeHook() {
    }

    override fun initWindow() {
        isCancelable = true
        dialog?.window?.apply {
            // Lets content lay out under the navigation bar, while the window draws an opaque bar
            // in the dialog background colour instead of a translucent one.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            navigationBarColor = ContextCompat.getColor(requireContext(), R.color.reader_color_dialog_bg)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // On failure binding stays null, and each helper below that touches views checks it and
        // returns.
        binding = try {
            DataBindingUtil.bind<LoopModeBinding>(contentView)
        } catch (e: Exception) {
            ReaderLogger.error(logTag, "绑定循环播放弹窗失败", e)
            null
        }
        setupInsets()
        setupViews()
    }

    private fun setupViews() {
        val w = binding ?: return
        val closeLabel = getString(R.string.str_a11y_close)
        w.imgSlideClose.contentDescription = closeLabel
        w.ivLoopBack.contentDescription = closeLabel

        w.imgSlideClose.throttleClick { dismiss() }
        w.ivLoopBack.throttleClick { dismiss() }

        // 打开后将无障碍焦点移到返回按钮
        w.ivLoopBack.post {
            // Posted so the focus request runs after the current layout pass instead of during
            // view creation.
            w.ivLoopBack.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }

        w.cardLoopSentence.throttleClick { applyMode(TtsLoopPlaybackMode.SENTENCE) }
        w.cardLoopParagraph.throttleClick { applyMode(TtsLoopPlaybackMode.PARAGRAPH) }
        w.cardLoopChapter.throttleClick { applyMode(TtsLoopPlaybackMode.CHAPTER) }
        w.cardLoopOff.throttleClick { applyMode(TtsLoopPlaybackMode.OFF) }

        // Falls back to the default mode when there is no ttsViewModel or its mode holds no value
        // yet.
        val currentMode = readerViewModel.ttsViewModel?.loopPlaybackMode?.value
            ?: TtsLoopPlaybackMode.getDefault()
        updateSelection(currentMode)
    }

    private fun updateSelection(mode: TtsLoopPlaybackMode) {
        val w = binding ?: return
        // For any of the four listed modes exactly one flag is true, so one card is selected with
        // ic_checked and the other three show ic_not_check.
        val isSentence = mode == TtsLoopPlaybackMode.SENTENCE
        val isParagraph = mode == TtsLoopPlaybackMode.PARAGRAPH
        val isChapter = mode == TtsLoopPlaybackMode.CHAPTER
        val isOff = mode == TtsLoopPlaybackMode.OFF

        w.cardLoopSentence.isSelected = isSentence
        w.cardLoopParagraph.isSelected = isParagraph
        w.cardLoopChapter.isSelected = isChapter
        w.cardLoopOff.isSelected = isOff

        w.ivLoopSentenceState.setImageResource(drawableFor(isSentence))
        w.ivLoopParagraphState.setImageResource(drawableFor(isParagraph))
        w.ivLoopChapterState.setImageResource(drawableFor(isChapter))
        w.ivLoopOffState.setImageResource(drawableFor(isOff))
    }

    private fun drawableFor(selected: Boolean) = if (selected) {
        R.drawable.ic_checked
    } else {
        R.drawable.ic_not_check
    }

    private fun applyMode(mode: TtsLoopPlaybackMode) {
        // If ttsViewModel is null the choice is not stored, but the cards still update before the
        // dialog closes.
        readerViewModel.ttsViewModel?.setLoopPlaybackMode(mode)
        updateSelection(mode)
        dismiss()
    }

    private fun setupInsets() {
        val w = binding ?: return
        val rootView = w.rootLayout ?: return
        // Captured once, so each inset pass starts from the layout's own padding and not from a
        // value that already includes the bar height.
        val initialBottomPadding = rootView.paddingBottom
        // Recomputes the padding on every inset dispatch and returns the insets unchanged so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            applyBottomPadding(
                paddingBottom = initialBottomPadding,
                v = view,
                navigationBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            )
            insets
        }
        // Root insets are only available once the view is attached, so an unattached view waits
        // for attachment before the first padding pass.
        if (rootView.isAttachedToWindow) {
            val inset = ViewCompat.getRootWindowInsets(rootView)
                ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
            applyBottomPadding(initialBottomPadding, rootView, inset)
            // Asks for a fresh inset dispatch so the listener above runs with the dispatched
            // values as well.
            ViewCompat.requestApplyInsets(rootView)
        } else {
            rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(attachedView: View) {
                    // Removed first so this one-time setup runs on the first attach only.
                    attachedView.removeOnAttachStateChangeListener(this)
                    val inset = ViewCompat.getRootWindowInsets(attachedView)
                        ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
                    applyBottomPadding(initialBottomPadding, attachedView, inset)
                    ViewCompat.requestApplyInsets(attachedView)
                }

                override fun onViewDetachedFromWindow(attachedView: View) {
                }
            })
        }
    }

    private fun applyBottomPadding(paddingBottom: Int, v: View, navigationBarBottom: Int) {
        // Combines the captured padding with the dialog window's and the activity's visible
        // navigation-bar heights; the activity height is 0 when the fragment has no activity.
        val extraBottom = bottomPaddingWithNavBar(
            designBottomPadding = paddingBottom,
            dialogNavigationBarHeight = navigationBarBottom,
            activityNavigationBarHeight = activity?.let { SystemBarsUtils.getVisibleNavigationBarHeight(it) } ?: 0
        )
        // 仅在 padding 实际变化时才调用 setPadding
        if (v.paddingBottom != extraBottom) {
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, extraBottom)
        }
    }
}
