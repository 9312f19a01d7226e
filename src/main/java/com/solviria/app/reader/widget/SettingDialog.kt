/*
 * Shows a bottom-anchored reading-settings dialog that changes reader preferences through the
 * editor of a UserPreferencesViewModel and draws the editor's state back into its tabs and
 * buttons. onViewCreated resolves the view model, binds views and click handlers, then starts
 * collecting the editor flow. Each emission from that flow redraws the tabs and enables or
 * disables the font buttons. Clicks first run the optional callbacks set through the chainable
 * setters, then change the EPUB or PDF editor and commit. The colorMode field, written on every
 * highlight, is read in onStop to build an analytics event with font size, theme and page mode.
 */
package com.solviria.app.reader.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.core.utils.VibrationHelper
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.UserPreferencesViewModel
import app.event.ResultEvent
import app.gesture.GestureDismissData
import app.gesture.SwipeDismissTouchListener
import app.gesture.TapOrDragDismissListener
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.shared.publication.epub.EpubLayout
import com.solviria.app.core.extensions.throttleClick
import java.util.Locale

/**
 * The constructor argument lives only in this instance. A fragment the system recreates is built
 * with the default null, and onViewCreated then takes the reader's view model instead.
 */
class SettingDialog(private var viewModel: UserPreferencesViewModel<*, *>? = null) :
    DialogFragment() {
    /**
     * Obtained with activityViewModels, so it is the instance shared with the hosting activity. It
     * is read only to supply a preferences view model when none was passed in.
     */
    private val readerViewModel: ReaderViewModel by activityViewModels()
    /**
     * These four callbacks are set through the chainable setters and run before the matching click
     * touches the editor. When null they are skipped.
     */
    private var onDecreaseAction: (() -> Unit)? = null
    private var onIncreaseAction: (() -> Unit)? = null
    private var onScrollAction: (() -> Unit)? = null
    private var onAroundAction: (() -> Unit)? = null
    /**
     * Set by setColorModeAction; null in a dialog the system recreated, whose light or dark tap
     * then only highlights and closes.
     */
    private var colorModeClickAction: ((ColorMode) -> Unit)? = null

    /**
     * Filled by bindViews and null until then, so every use goes through a safe call.
     */
    private var closeIcon: ImageView? = null
    private var scrollIcon: ImageView? = null
    private var aroundIcon: ImageView? = null
    private var scrollText: TextView? = null
    private var aroundText: TextView? = null
    private var increaseIcon: ImageView? = null
    private var decreaseIcon: ImageView? = null


    /**
     * Visible only while the editor is a reflowable EPUB, as decided in setupTabLayout.
     */
    private var typeSettingLayout: LinearLayout? = null

    private var upAndDownLayout: LinearLayout? = null
    private var aroundLayout: LinearLayout? = null
    private var lightModeLayout: LinearLayout? = null
    private var darkModeLayout: LinearLayout? = null

    /**
     * The value handed to colorModeClickAction and kept in colorMode, where onStop turns it into
     * the theme string.
     */
    sealed class ColorMode {
        data object Light : ColorMode()

        data object Dark : ColorMode()
    }

    companion object

    /**
     * Gesture dismissal is rooted at rl_content. The list of scrollable child ids is not set here,
     * so it comes from GestureDismissData itself.
     */
    private fun getTouchConfig(): GestureDismissData {
        return GestureDismissData(
            enabled = true,
            gestureRootViewResId = R.id.rl_content
        )
    }

    /**
     * Redraws the dialog from one editor emission. The color highlight does not come from the
     * editor; it follows the app's default night mode. For example, MODE_NIGHT_YES highlights
     * Dark, and any other value, including follow-system, highlights Light.
     */
    private fun setupTabLayout(isType: Boolean, dragMode: Boolean) {
        typeSettingLayout?.visibility = if (isType) View.VISIBLE else View.GONE
        updateScrollMode(dragMode)
        val mode = if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            ColorMode.Dark
        else ColorMode.Light
        updateColorMode(mode)
    }

    private fun setupTouchListeners(view: View) {
        val config = getTouchConfig()
        // When there is no Dialog, nothing can be dismissed, so no listener is attached.
        if (!config.enabled || dialog == null) return

        val container = view.findViewById<View>(config.gestureRootViewResId)
        // One dismiss listener on the container handles touches that reach it directly.
        val outerHandler = TapOrDragDismissListener(this)
        // Children either reset the outer handler or forward their touch to the container
        val onInnerTouch: (Boolean, MotionEvent) -> Unit = { intercept, event ->
            if (intercept) {
                outerHandler.reset()
            } else if (container != null) {
                outerHandler.dispatchTouch(container, event)
            }
        }
        container?.setOnTouchListener(outerHandler)

        // Each listed id gets its own swipe listener bound to the container. Ids missing from this
        // layout give null and are skipped.
        config.scrollableViewIdRes.map { id ->
            view.findViewById<View?>(id)
        }.forEach { childView ->
            childView?.setOnTouchListener(
                SwipeDismissTouchListener(
                    this,
                    childView,
                    container!!,
                    onInnerTouch
                )
            )
        }
    }

    /**
     * Runs after the view exists. Touch wiring comes first, then lookups, then click handlers. All
     * click handlers go through throttleClick.
     */
    private fun bindViews() {
        view?.let { setupTouchListeners(it) }
        closeIcon = view?.findViewById(R.id.iv_close)
        scrollIcon = view?.findViewById(R.id.iv_scroll)
        aroundIcon = view?.findViewById(R.id.iv_around)
        scrollText = view?.findViewById(R.id.tv_scroll)
        aroundText = view?.findViewById(R.id.tv_around)
        increaseIcon = view?.findViewById(R.id.iv_increase)
        decreaseIcon = view?.findViewById(R.id.iv_decrease)
        upAndDownLayout = view?.findViewById(R.id.ll_up_and_down)
        aroundLayout = view?.findViewById(R.id.ll_around)
        lightModeLayout = view?.findViewById(R.id.ll_light_mode)
        darkModeLayout = view?.findViewById(R.id.ll_dark_mode)
        typeSettingLayout = view?.findViewById(R.id.ll_type_setting)


        closeIcon?.throttleClick { onCloseClick(it) }
        increaseIcon?.throttleClick { onIncreaseClick(it) }
        decreaseIcon?.throttleClick { onDecreaseClick(it) }
        lightModeLayout?.throttleClick { onLightModeClick(it) }
        darkModeLayout?.throttleClick { onDarkModeClick(it) }
        upAndDownLayout?.throttleClick { onUpAndDownClick(it) }
        aroundLayout?.throttleClick { onAroundClick(it) }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * Haptic feedback and the callback run for every document type, even when nothing is
     * committed. The dialog itself is not redrawn here. The committed change reaches the UI
     * through the editor flow collected in observeSettings.
     */
    private fun onIncreaseClick(view: View) {
        VibrationHelper.vibrate(requireContext())
        onIncreaseAction?.invoke()
        // Size changes are committed only for an EPUB whose layout is REFLOWABLE. FIXED EPUBs and
        // PDFs get only the external callback above.
        val editor = viewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            when (editor.layout) {
                EpubLayout.REFLOWABLE -> {
                    editor.fontSize.increment()
                    viewModel?.commit()
                }

                EpubLayout.FIXED -> {

                }
            }
        }
    }

    /**
     * 当缩小字体按钮点击时触发
     */
    private fun onDecreaseClick(view: View) {
        // Mirrors onIncreaseClick with one decrement. observeSettings disables this button once
        // the rounded size is 0.6 or less, so a click does not reach this method below that point.
        VibrationHelper.vibrate(requireContext())
        onDecreaseAction?.invoke()
        val editor = viewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            when (editor.layout) {
                EpubLayout.REFLOWABLE -> {
                    editor.fontSize.decrement()
                    viewModel?.commit()
                }

                EpubLayout.FIXED -> {

                }
            }
        }
    }


    /**
     * 当选择浅色模式点击时触发
     *
     * @param view The view that was clicked.
     */
    private fun onLightModeClick(view: View) {
        // The highlight is set first so that colorMode holds the choice before dismiss leads to
        // onStop and its analytics. The editor is not touched; applying the theme is left to
        // colorModeClickAction.
        updateColorMode(ColorMode.Light)
        colorModeClickAction?.invoke(ColorMode.Light)
        dismiss()
    }

    /**
     * 当选择深色模式点击时触发
     *
     * @param view The view that was clicked.
     */
    private fun onDarkModeClick(view: View) {
        // Same order as the light choice: highlight Dark, hand the choice to the callback, then
        // close.
        updateColorMode(ColorMode.Dark)
        colorModeClickAction?.invoke(ColorMode.Dark)
        dismiss()
    }

    /**
     * 当切换上下滑阅读按钮点击时触发
     *
     * @param view The view that was clicked.
     */
    private fun onUpAndDownClick(view: View) {
        // The callback and the highlight run for every document. The editor changes only for a
        // reflowable EPUB (scroll set to true) or a PDF (vertical axis). For a FIXED EPUB nothing
        // is committed, so only the highlight changes.
        onScrollAction?.invoke()
        updateScrollMode(true)
        val editor = viewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            when (editor.layout) {
                EpubLayout.REFLOWABLE -> {
                    editor.scroll.set(true)
                    viewModel?.commit()
                }

                EpubLayout.FIXED -> {

                }
            }
        } else {
            if (editor is PdfiumPreferencesEditor) {
                editor.scrollAxis.set(org.readium.r2.navigator.preferences.Axis.VERTICAL)
                viewModel?.commit()
            }
        }
    }

    /**
     * 当切换翻页阅读按钮点击时触发
     *
     * @param view The view that was clicked.
     */
    private fun onAroundClick(view: View) {
        // Counterpart of onUpAndDownClick. Page-turn mode means scroll set to false for a
        // reflowable EPUB and the HORIZONTAL axis for a PDF. HORIZONTAL is the only axis that
        // observeSettings and onStop read as page mode.
        onAroundAction?.invoke()
        updateScrollMode(false)
        val editor = viewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            when (editor.layout) {
                EpubLayout.REFLOWABLE -> {
                    editor.scroll.set(false)
                    viewModel?.commit()
                }

                EpubLayout.FIXED -> {

                }
            }
        } else {
            if (editor is PdfiumPreferencesEditor) {
                editor.scrollAxis.set(org.readium.r2.navigator.preferences.Axis.HORIZONTAL)
                viewModel?.commit()
            }
        }
    }


    /**
     * Records the mode for onStop and gives each tab its selected or normal background. The light
     * tab reuses the turning-mode drawables, while the dark tab has its own pair.
     */
    private fun updateColorMode(mode: ColorMode) {
        this.colorMode = mode
        lightModeLayout?.setBackgroundResource(
            when (mode) {
                is ColorMode.Light -> R.drawable.bg_turning_mode_sel
                is ColorMode.Dark -> R.drawable.bg_turning_mode_nor
            }
        )
        darkModeLayout?.setBackgroundResource(
            when (mode) {
                is ColorMode.Light -> R.drawable.bg_dark_mode
                is ColorMode.Dark -> R.drawable.bg_dark_mode_sel
            }
        )
    }

    /**
     * 更新滑动模式，上下滑动或翻页模式。
     */
    private fun updateScrollMode(isScroll: Boolean) {
        // Exactly one tab is drawn as selected. isScroll true selects the up-and-down tab's
        // background, icon and text color; false selects the page-turn tab. Colors are resolved
        // with a null theme.
        aroundLayout?.setBackgroundResource(
            if (!isScroll) R.drawable.bg_turning_mode_sel else R.drawable.bg_turning_mode_nor
        )
        upAndDownLayout?.setBackgroundResource(
            if (!isScroll) R.drawable.bg_turning_mode_nor else R.drawable.bg_turning_mode_sel
        )
        scrollIcon?.setImageResource(if (!isScroll) R.drawable.ic_scroll else R.drawable.ic_scroll_sel)
        aroundIcon?.setImageResource(if (!isScroll) R.drawable.ic_around_sel else R.drawable.ic_around)
        val textScrollColor =
            if (!isScroll) R.color.reader_color_text_scroll_nor else R.color.reader_color_text_scroll_sel
        val textAroundColor =
            if (!isScroll) R.color.reader_color_text_scroll_sel else R.color.reader_color_text_scroll_nor
        scrollText?.setTextColor(ResourcesCompat.getColor(resources, textScrollColor, null))
        aroundText?.setTextColor(ResourcesCompat.getColor(resources, textAroundColor, null))
    }

    /**
     * Null until the first updateColorMode call. In that case onStop reports "day", because only
     * Dark maps to "night".
     */
    private var colorMode: ColorMode? = null
    /**
     * Collects only while the fragment is RESUMED. repeatOnLifecycle cancels the collection on
     * pause and starts it again on resume. With no view model, nothing is collected and the views
     * keep their layout defaults.
     */
    private fun observeSettings() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel?.editor?.collect { editor ->
                    val isReflowable =
                        editor is EpubPreferencesEditor && editor.layout == EpubLayout.REFLOWABLE
                    // && binds tighter than ||, so this reads as (EPUB and scroll is true) or (PDF
                    // and scrollAxis is not HORIZONTAL). For PDF, any axis other than HORIZONTAL,
                    // including a null value, counts as scroll mode.
                    val isScroll =
                        editor is EpubPreferencesEditor && editor.scroll.value == true || editor is PdfiumPreferencesEditor && editor.scrollAxis.value != org.readium.r2.navigator.preferences.Axis.HORIZONTAL
                    if (editor is PdfiumPreferencesEditor) {
                        ReaderLogger.debug(
                            "SettingDialog",
                            "pdf:" + editor.scrollAxis.value
                        )
                    }
                    if (editor is EpubPreferencesEditor) {
                        ReaderLogger.debug(
                            "SettingDialog",
                            "epub:" + editor.scroll.value
                        )
                    }
                    // Runs before the font checks, so the tabs are redrawn even for a PDF, which
                    // has no font controls here.
                    setupTabLayout(
                        isType = isReflowable,
                        dragMode = isScroll
                    )
                    if (editor is EpubPreferencesEditor) {
                        val fontValue =
                            String.format(Locale.US, "%.1f", editor.fontSize.effectiveValue)
                        val fontSize = fontValue.toDouble()

                        // Decrease is disabled at or below 0.6, but increase only strictly above
                        // 1.5. A size of exactly 1.5 therefore still allows one more increment.
                        if (fontSize <= 0.6) {
                            decreaseIcon?.isEnabled = false
                            decreaseIcon?.alpha = 0.4f
                        } else {
                            decreaseIcon?.isEnabled = true
                            decreaseIcon?.alpha = 1f
                        }

                        if (fontSize > 1.5) {
                            increaseIcon?.isEnabled = false
                            increaseIcon?.alpha = 0.4f
                        } else {
                            increaseIcon?.isEnabled = true
                            increaseIcon?.alpha = 1f
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.setting_dialog, container, false)
    }

    /**
     * Runs on every start, once the dialog window exists. It places the window at the bottom at
     * full width with a 0.4 dim and applies BottomDialogAnimation. The transparent window
     * background lets the layout draw its own. Clearing translucent navigation and adding the
     * system-bar-background flag lets the color_white navigation bar color take effect.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val params = window.attributes
            params.gravity = Gravity.BOTTOM
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.dimAmount = 0.4f
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.attributes = params
            window.setWindowAnimations(R.style.BottomDialogAnimation)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val color = ContextCompat.getColor(requireContext(), com.solviria.app.resource.R.color.color_white)
            window.navigationBarColor = color
        }
    }

    /**
     * One event is sent on every stop, not only on dismiss, so backgrounding the app with the
     * dialog open also reports. The font size is the EPUB effective value as text, and stays empty
     * for a PDF or when there is no editor.
     */
    override fun onStop() {
        super.onStop()
        val editor = viewModel?.editor?.value

        var fontSize = ""
        var scroll = ""

        if (editor is EpubPreferencesEditor) {
            fontSize = editor.fontSize.effectiveValue.toString()
            scroll = if (editor.scroll.value == true) "scroll" else "slide"
        }

        // For a PDF the page mode is rebuilt from the axis, and a null axis counts as "scroll", as
        // in observeSettings. When the editor is neither type, the page mode stays empty.
        scroll = if (editor is PdfiumPreferencesEditor) {
            if (editor.scrollAxis.value != org.readium.r2.navigator.preferences.Axis.HORIZONTAL) "scroll" else "slide"
        } else {
            scroll
        }
        // Taken from the last highlight, not from the editor or the night-mode setting.
        val theme = if (colorMode is ColorMode.Dark) "night" else "day"
        val data = mapOf("font_size" to fontSize, "theme" to theme, "page_mode" to scroll)
        Reader.emitAnalytics(ResultEvent("Reader_Result_ApplyStyleSettings", data))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views must be bound before observing starts, because the first emission updates those
        // views. A dialog the system recreated takes the reader's view model again.
        viewModel = viewModel ?: readerViewModel.getUserPreferencesViewModel()
        bindViews()
        observeSettings()
    }

    /**
     * Each setter returns this so calls can be chained on a new dialog before it is shown. The
     * actions are held only in this instance.
     */
    fun setColorModeAction(action: (ColorMode) -> Unit): SettingDialog {
        this.colorModeClickAction = action
        return this
    }

    fun setOnDecreaseAction(action: () -> Unit): SettingDialog {
        this.onDecreaseAction = action
        return this
    }

    fun setOnIncreaseAction(action: () -> Unit): SettingDialog {
        this.onIncreaseAction = action
        return this
    }

    fun setOnAroundAction(action: () -> Unit): SettingDialog {
        this.onAroundAction = action
        return this
    }

    fun setOnScrollAction(action: () -> Unit): SettingDialog {
        this.onScrollAction = action
        return this
    }

}
