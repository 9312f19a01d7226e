/*
 * Hosts the reader's appearance settings in a bottom sheet. A main panel fills a child fragment
 * container, and each sub-panel (spacing, font colour, gestures, more settings, custom colour or
 * image background) replaces it on the child back stack. The host registers callbacks through the
 * setters. The panels' wrappers look up the dialog's callback fields only when they fire, but
 * nativeMode and firstLineIndentLoader are read when a panel is opened or the view is created.
 * currentFragment follows the panel on screen, so day/night changes and preference updates reach
 * whichever panel is showing.
 */
package com.solviria.app.reader.widget

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.reader.Reader
import com.solviria.app.reader.R
import com.solviria.app.reader.R.id as ViewIds
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import com.solviria.app.core.R as CoreR
import app.reader.databinding.DialogSettingsEpubBinding
import com.solviria.app.widget.ImagePickerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.drop
import app.log.ReaderLogger
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.TextAlign
import app.model.ReaderTheme

/**
 * Implements NightModeListener so the host can push the resolved day/night state, which the dialog
 * keeps for analytics and relays to its visible panel.
 */
class SettingDialogText : BaseDialog(), NightModeListener {

    companion object {
        /**
         * Takes no arguments; every callback and flag is set through the setters on the returned
         * instance before it is shown.
         */
        fun newInstance(): SettingDialogText {
            return SettingDialogText()
        }
    }

    /**
     * Scoped to the activity, so this is the same ReaderViewModel instance the reader fragment
     * uses, not a copy owned by the dialog.
     */
    private val readerViewModel: ReaderViewModel by activityViewModels()

    /**
     * Resolved on first access and then cached. That first access must come after the fragment is
     * attached, because activityViewModels needs the host activity.
     */
    internal val userPreferencesViewModel: UserPreferencesViewModel<*, *>? by lazy {
        readerViewModel.getUserPreferencesViewModel()
    }

    /**
     * Assigned in onViewCreated. showMainPanel, showPanel and the back-stack listener all read it,
     * so none of them may run before the view exists.
     */
    private lateinit var binding: DialogSettingsEpubBinding

    /**
     * Set directly after each commit even though commits run asynchronously, then corrected by the
     * back-stack listener. A pop therefore leaves it pointing at the panel that is really shown.
     */
    private var currentFragment: Fragment? = null

    private lateinit var customBackgroundImagePickerHelper: ImagePickerHelper

    private var onCloseClick: (() -> Unit)? = null

    private var onDismissCallback: (() -> Unit)? = null

    private var forceNightMode: Boolean = false

    /**
     * Fed from the main panel's line-spacing control with the same index that also goes to
     * onLineSpacingChanged.
     */
    private var onLineSpacingIndexChanged: ((Int) -> Unit)? = null

    /**
     * Receives true only when the main panel reports the exact mode string "scroll"; "slide" or
     * any other mode gives false.
     */
    private var onPageModeChanged: ((Boolean) -> Unit)? = null

    private var onTapToTurnChanged: ((Boolean) -> Unit)? = null

    private var onKeepScreenOnChanged: ((Boolean) -> Unit)? = null

    fun setOnPageModeChanged(block: (Boolean) -> Unit) {
        onPageModeChanged = block
    }

    fun setOnTapToTurnChanged(block: (Boolean) -> Unit) {
        onTapToTurnChanged = block
    }

    fun setOnKeepScreenOnChanged(block: (Boolean) -> Unit) {
        onKeepScreenOnChanged = block
    }

    fun setOnCloseClick(block: (() -> Unit)?) {
        onCloseClick = block
    }

    fun setOnDismissCallback(block: (() -> Unit)?) {
        onDismissCallback = block
    }

    fun setOnLineSpacingIndexChanged(block: ((Int) -> Unit)?) {
        onLineSpacingIndexChanged = block
    }

    private var onColorModeChanged: ((ReaderTheme) -> Unit)? = null

    /** Colour theme picked in the main panel; handed on to it when the panel is built. */
    fun setOnColorModeChanged(callback: ((ReaderTheme) -> Unit)?) {
        onColorModeChanged = callback
    }

    // Native reader (NativeReaderFragment): it has no Readium preferences editor, so the panels'
    // changes go to these callbacks, which apply them to the native engine and store them.
    private var nativeMode = false
    /**
     * The main panel's callbacks are attached whatever nativeMode is. This one therefore fires for
     * any host that sets it, unlike the sub-panel callbacks wired in wireNativePanel.
     */
    private var onPageAnimChanged: ((String) -> Unit)? = null
    private var onFontSizeChanged: ((Int, Double) -> Unit)? = null
    private var onLineSpacingChanged: ((Int) -> Unit)? = null
    private var onParagraphSpacingChanged: ((Int) -> Unit)? = null
    private var onLetterSpacingChanged: ((Float) -> Unit)? = null
    private var onPageMarginChanged: ((Int) -> Unit)? = null
    private var onTextJustifyChanged: ((Boolean) -> Unit)? = null
    private var onCustomColorChanged: ((ReaderTheme, Int, Int, Int) -> Unit)? = null
    private var onFontColorApplied: ((Boolean, Int) -> Unit)? = null
    private var onFontColorPreview: ((Int) -> Unit)? = null
    private var onAutoFontColorPreview: (() -> Unit)? = null
    private var onFontColorCancelled: (() -> Unit)? = null
    private var onFontChanged: ((String) -> Unit)? = null
    private var onClickToPageChanged: ((Boolean) -> Unit)? = null
    private var onOneHandedModeChanged: ((Boolean) -> Unit)? = null
    private var onFirstLineIndentChanged: ((Boolean) -> Unit)? = null
    /**
     * Handed to ReaderMoreSettingsFragment as a value when that panel opens. Replacing it later
     * does not reach a panel that is already open.
     */
    private var firstLineIndentLoader: (suspend () -> Boolean)? = null
    private var onPresetBackgroundChanged: ((ReaderTheme, Int?) -> Unit)? = null
    private var onCustomPresetBackgroundApplied: ((Int, Int?) -> Unit)? = null
    private var onCustomPresetBackgroundPreview: ((Int, Int?) -> Unit)? = null
    private var onCustomColorPreview: ((Int) -> Unit)? = null
    private var onCustomColorApplied: ((Int) -> Unit)? = null
    private var onCustomImagePreview: ((BackgroundImageState) -> Unit)? = null
    private var onCustomImageApplied: ((BackgroundImageState) -> Unit)? = null
    private var onCustomColorCancelled: (() -> Unit)? = null
    private var onCustomImageCancelled: (() -> Unit)? = null

    /**
     * Must be set before the sheet's view is created: forwardSelectedFont checks it once in
     * onViewCreated, and wireNativePanel checks it each time a sub-panel opens.
     */
    fun setNativeMode(native: Boolean) { nativeMode = native }
    /** Page-turn mode name ("scroll", "slide", ...). */
    fun setOnPageAnimChanged(block: ((String) -> Unit)?) { onPageAnimChanged = block }
    /** Font size in sp and the font scale it comes from. */
    fun setOnFontSizeChanged(block: ((Int, Double) -> Unit)?) { onFontSizeChanged = block }
    fun setOnLineSpacingChanged(block: ((Int) -> Unit)?) { onLineSpacingChanged = block }
    /** Space after a paragraph, in dp. */
    fun setOnParagraphSpacingChanged(block: ((Int) -> Unit)?) { onParagraphSpacingChanged = block }
    /** Letter spacing in em. */
    fun setOnLetterSpacingChanged(block: ((Float) -> Unit)?) { onLetterSpacingChanged = block }
    /** Side margins in dp. */
    fun setOnPageMarginChanged(block: ((Int) -> Unit)?) { onPageMarginChanged = block }
    fun setOnTextJustifyChanged(block: ((Boolean) -> Unit)?) { onTextJustifyChanged = block }
    /** Colour theme with its text, background and header/footer text colours. */
    fun setOnCustomColorChanged(block: ((ReaderTheme, Int, Int, Int) -> Unit)?) { onCustomColorChanged = block }
    /** Font colour applied: (automatic, colour). */
    fun setOnFontColorApplied(block: ((Boolean, Int) -> Unit)?) { onFontColorApplied = block }
    fun setOnFontColorPreview(block: ((Int) -> Unit)?) { onFontColorPreview = block }
    fun setOnAutoFontColorPreview(block: (() -> Unit)?) { onAutoFontColorPreview = block }
    fun setOnFontColorCancelled(block: (() -> Unit)?) { onFontColorCancelled = block }
    /** Path of the font file picked (the reader's selected font). */
    fun setOnFontChanged(block: ((String) -> Unit)?) { onFontChanged = block }
    fun setOnClickToPageChanged(block: ((Boolean) -> Unit)?) { onClickToPageChanged = block }
    fun setOnOneHandedModeChanged(block: ((Boolean) -> Unit)?) { onOneHandedModeChanged = block }
    fun setOnFirstLineIndentChanged(block: ((Boolean) -> Unit)?) { onFirstLineIndentChanged = block }
    /** Where the more-settings panel reads the first-line indent switch from. */
    fun setFirstLineIndentLoader(loader: (suspend () -> Boolean)?) { firstLineIndentLoader = loader }
    /** Preset background: colour theme and its background image resource (null: plain colour). */
    fun setOnPresetBackgroundChanged(block: ((ReaderTheme, Int?) -> Unit)?) { onPresetBackgroundChanged = block }
    fun setOnCustomPresetBackgroundApplied(block: ((Int, Int?) -> Unit)?) { onCustomPresetBackgroundApplied = block }
    fun setOnCustomPresetBackgroundPreview(block: ((Int, Int?) -> Unit)?) { onCustomPresetBackgroundPreview = block }
    fun setOnCustomColorPreview(block: ((Int) -> Unit)?) { onCustomColorPreview = block }
    fun setOnCustomColorApplied(block: ((Int) -> Unit)?) { onCustomColorApplied = block }
    fun setOnCustomImagePreview(block: ((BackgroundImageState) -> Unit)?) { onCustomImagePreview = block }
    fun setOnCustomImageApplied(block: ((BackgroundImageState) -> Unit)?) { onCustomImageApplied = block }
    fun setOnCustomColorCancelled(block: (() -> Unit)?) { onCustomColorCancelled = block }
    fun setOnCustomImageCancelled(block: (() -> Unit)?) { onCustomImageCancelled = block }

    /** Hands the native callbacks to a sub-panel (the panels call them only for the native reader). */
    private fun wireNativePanel(panel: Fragment) {
        // For a non-native reader the sub-panels get none of these listeners from the dialog.
        if (!nativeMode) return
        // There is no else branch, so any panel type not listed here is opened without native
        // wiring.
        when (panel) {
            is FontColorFragment -> panel.apply {
                // Each wrapper reads the dialog's field when it fires. A callback set after the
                // panel opens is still used, and a null one makes the call a no-op.
                setOnApply { auto, color -> onFontColorApplied?.invoke(auto, color) }
                setOnPreview { color -> onFontColorPreview?.invoke(color) }
                setOnSwitchOn { onAutoFontColorPreview?.invoke() }
                setOnDismiss { onFontColorCancelled?.invoke() }
            }
            is CustomBackgroundColorFragment -> panel.apply {
                onPreviewChange = { color -> onCustomColorPreview?.invoke(color) }
                onColorSelected = { color -> onCustomColorApplied?.invoke(color) }
                onCancel = { onCustomColorCancelled?.invoke() }
            }
            is CustomBackgroundImageFragment -> panel.apply {
                stateListener = { state -> onCustomImagePreview?.invoke(state) }
                onApplied = { state -> onCustomImageApplied?.invoke(state) }
                onCancelled = { onCustomImageCancelled?.invoke() }
            }
            is ReaderMoreSettingsFragment -> panel.apply {
                onTextAlignChanged = { justify -> onTextJustifyChanged?.invoke(justify) }
                // The this@SettingDialogText qualifier is needed because, inside apply, the bare
                // name resolves to the panel's own onFirstLineIndentChanged property, the one
                // being assigned here.
                onFirstLineIndentChanged = { enabled -> this@SettingDialogText.onFirstLineIndentChanged?.invoke(enabled) }
                onTapPageTurnChanged = { enabled -> onClickToPageChanged?.invoke(enabled) }
                onOneHandModeChanged = { enabled -> onOneHandedModeChanged?.invoke(enabled) }
                // Copies the loader reference at wiring time, unlike the callbacks above, which
                // are looked up when they run.
                firstLineIndentLoader = this@SettingDialogText.firstLineIndentLoader
            }
            is GestureSelectionFragment -> panel.setNativeListeners(
                clickToPage = { enabled -> onClickToPageChanged?.invoke(enabled) },
                oneHandMode = { enabled -> onOneHandedModeChanged?.invoke(enabled) },
                source = { ReaderPreference.getNativeClickToPage() to ReaderPreference.getNativeOneHandedMode() },
            )
            is SpacingSettingFragment -> panel.apply {
                // Each spacing value is passed through unchanged. The units the setters document
                // (dp for paragraph spacing and margins, em for letter spacing) are whatever the
                // spacing panel emits.
                onNativeLineSpacingChanged = { value -> onLineSpacingChanged?.invoke(value) }
                onNativeParagraphSpacingChanged = { dp -> onParagraphSpacingChanged?.invoke(dp) }
                onNativeLetterSpacingChanged = { em -> onLetterSpacingChanged?.invoke(em) }
                onNativePageMarginChanged = { dp -> onPageMarginChanged?.invoke(dp) }
            }
        }
    }

    /** A font picked while the dialog is open goes to the native engine by its file path. */
    private suspend fun forwardSelectedFont() {
        // Evaluated once when the coroutine starts in onViewCreated. If native mode is switched on
        // later, no font forwarding happens for this sheet.
        if (!nativeMode) return
        // drop(1) skips the first value the flow emits after collection starts, so only fonts
        // picked while the sheet is open are forwarded. A null font forwards nothing. collect
        // suspends until the view lifecycle scope is cancelled.
        readerViewModel.fontSelectionUseCase.getSelectedFontState().drop(1).collect { font ->
            font?.let { onFontChanged?.invoke(it.fontPath) }
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_settings_epub

    override fun getGestureDismissData(): app.gesture.GestureDismissData =
        app.gesture.GestureDismissData(true, R.id.ll_content)

    /** Binds the sheet and opens the main appearance panel; sub-panels stack on top of it. */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // The non-null assertion throws if the inflated layout is not a data-binding layout.
        binding = androidx.databinding.DataBindingUtil.bind(view)!!
        binding.flytCancel.setOnClickListener { closeSheet() }
        binding.ivClose.setOnClickListener { closeSheet() }
        binding.spaceView.setOnClickListener { closeSheet() }
        // A null result means a fresh sheet, so the main panel is created. A non-null result means
        // the FragmentManager restored child panels after recreation, and those panels lack every
        // callback.
        if (childFragmentManager.findFragmentById(binding.fragmentContainer.id) == null) showMainPanel()
        // A sheet the system restored has lost its reader's callbacks and its panels': the reader
        // opens a new sheet in its place.
        else (parentFragment as? VisualReaderFragment)?.let { dismiss(); it.showSettingDialog() }
        // Back navigation pops the child back stack without going through showPanel, so this
        // listener is the only code that updates currentFragment on a pop.
        childFragmentManager.addOnBackStackChangedListener {
            currentFragment = childFragmentManager.findFragmentById(binding.fragmentContainer.id)
        }
        // Both coroutines run in the view's lifecycle scope and are cancelled when the sheet's
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { observeUserPreferences() }
        viewLifecycleOwner.lifecycleScope.launch { forwardSelectedFont() }
    }

    /** Keeps the resolved day/night state and passes it on to the panel on screen. */
    override fun onNightModeChanged(isNight: Boolean) {
        // Stored even when no panel listens. recordAnalytics reads it, and it stays null until the
        // first push or setNightModeOptional.
        nightMode = isNight
        (currentFragment as? NightModeListener)?.onNightModeChanged(isNight)
    }

    private fun closeSheet() {
        // Runs before dismiss, so the host is told while the sheet is still showing.
        // onDismissCallback follows later from onDismiss.
        onCloseClick?.invoke()
        dismiss()
    }

    private fun showMainPanel() {
        val main = SettingsMainFragment.createFragment().apply {
            setOnMoreLineSpacingClick { showPanel(SpacingSettingFragment.newInstance()) }
            setOnFontSettingClick { showPanel(FontColorFragment.newInstance()) }
            setOnGestureSettingClick { showPanel(GestureSelectionFragment()) }
            setOnMoreSettingsClick { showPanel(ReaderMoreSettingsFragment.newInstance()) }
            setOnCustomColorClick { showPanel(CustomBackgroundColorFragment.create()) }
            setOnCustomBackgroundClick { source ->
                baseColorSource = source
                isCustomBackgroundSelected = true
                showPanel(CustomBackgroundImageFragment())
            }
            // The same index goes to both callbacks, so a host may set either or both.
            setOnLineSpacingChanged { index ->
                onLineSpacingIndexChanged?.invoke(index)
                onLineSpacingChanged?.invoke(index)
            }
            // For example, mode "scroll" sends true to onPageModeChanged and "scroll" to
            // onPageAnimChanged; "slide" sends false and "slide".
            setOnPageTurnModeChanged { mode ->
                onPageModeChanged?.invoke(mode == "scroll")
                onPageAnimChanged?.invoke(mode)
            }
            setOnColorModeChanged { theme -> onColorModeChanged?.invoke(theme) }
            setOnFontSizeChanged { size, scale -> onFontSizeChanged?.invoke(size, scale) }
            setOnColorThemeResolved { theme, text, background, headerFooter ->
                onCustomColorChanged?.invoke(theme, text, background, headerFooter)
            }
            setOnBackgroundImageChanged { theme, imageRes -> onPresetBackgroundChanged?.invoke(theme, imageRes) }
            setOnCustomColorBackgroundChanged { color, imageRes -> onCustomPresetBackgroundApplied?.invoke(color, imageRes) }
        }
        // Uses replace without addToBackStack, so the main panel is the root of the child stack
        // and back has no earlier child state to pop to.
        childFragmentManager.beginTransaction().replace(binding.fragmentContainer.id, main).commit()
        currentFragment = main
    }

    /** Opens a sub-panel over the main one; back returns to the main panel. */
    private fun showPanel(panel: Fragment) {
        // Wired before the transaction is committed, so the panel already holds its listeners when
        // its own view is created.
        wireNativePanel(panel)
        // addToBackStack(null) lets back pop the sub-panel and bring back the main panel. Opening
        // a second sub-panel stacks it above the first.
        childFragmentManager.beginTransaction()
            .replace(binding.fragmentContainer.id, panel)
            .addToBackStack(null)
            .commit()
        currentFragment = panel
    }

    override fun onStop() {
        super.onStop()
        // Launched on the fragment's lifecycleScope rather than the view's, so the coroutine is
        // tied to the fragment's lifetime instead of the view's.
        lifecycleScope.launch { onStopRecordAnalytics() }
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal path, including ones that skip closeSheet, such as back or a
        // gesture dismiss.
        onDismissCallback?.invoke()
    }


    private var selectedBackgroundId: Int = R.id.background_color


    private var baseColorSource: CustomBackgroundBaseColorSource =
        CustomBackgroundBaseColorSource.CUSTOM

    /**
     * Null means no day/night state has been received yet; recordAnalytics reports that case as
     * "day".
     */
    private var nightMode: Boolean? = null

    private var isCustomBackgroundSelected: Boolean = false

    private var customBackgroundColor: Int? = null


    private suspend fun resolveNightModeForBaseColorSource(source: CustomBackgroundBaseColorSource): Boolean {
        return when (source) {
            CustomBackgroundBaseColorSource.DARK -> true
            CustomBackgroundBaseColorSource.LIGHT,
            CustomBackgroundBaseColorSource.YELLOW,
            CustomBackgroundBaseColorSource.GREEN,
            CustomBackgroundBaseColorSource.BLUE -> false
            CustomBackgroundBaseColorSource.CUSTOM -> {
                val color = customBackgroundColor
                    ?: ReaderPreference.getRecentCustomBackgroundColors().firstOrNull()
                    ?: ReaderPreference.getCustomBackgroundColor(nightMode ?: false)
                CustomBackgroundImageProcessor.isDarkColor(color)
            }
        }
    }

    private fun createNightResources(isNight: Boolean): Resources {
        val context = requireContext()
        val configuration = Configuration(resources.configuration)
        val uiModeMask = Configuration.UI_MODE_NIGHT_MASK
        val uiModeValue = if (isNight) {
            Configuration.UI_MODE_NIGHT_YES
        } else {
            Configuration.UI_MODE_NIGHT_NO
        }
        configuration.uiMode = (configuration.uiMode and uiModeMask.inv()) or uiModeValue
        return context.createConfigurationContext(configuration).resources
    }

    private var onSingleColorChanged_unused: Nothing? = null

    /**
     * Only stores the state. Unlike applyNightAppearance, it does not notify the panel on screen.
     */
    internal fun setNightModeOptional(isNight: Boolean?) {
        nightMode = isNight
    }

    /**
     * Delegates to onNightModeChanged, so the value is stored and passed on to the current panel
     * if that panel is a NightModeListener.
     */
    internal fun applyNightAppearance(isNight: Boolean) = onNightModeChanged(isNight)

    /** A new preferences state is shown by the main panel when it is on screen. */
    internal fun updateUi(preferences: org.readium.r2.navigator.preferences.Configurable.Preferences<*>) {
        (currentFragment as? SettingsMainFragment)?.onPreferenceEditorChanged(userPreferencesViewModel?.editor?.value)
    }

    /** Reports the settings the reader ends up with: font size, theme and page mode. */
    internal fun recordAnalytics() {
        // With a null view model or editor, neither branch below matches, and both font_size and
        // page_mode are sent as empty strings.
        val editor = userPreferencesViewModel?.editor?.value
        var fontSize = ""
        var scroll = ""
        // Only the EPUB editor supplies a font size. For a PDF editor font_size stays empty. A
        // null scroll value counts as "slide", since only an exact true gives "scroll".
        if (editor is org.readium.r2.navigator.epub.EpubPreferencesEditor) {
            fontSize = editor.fontSize.value?.toString().orEmpty()
            scroll = if (editor.scroll.value == true) "scroll" else "slide"
        } else if (editor is PdfiumPreferencesEditor) {
            // Vertical scroll axis maps to "scroll"; any other axis, or null, maps to "slide".
            scroll = if (editor.scrollAxis.value == Axis.VERTICAL) "scroll" else "slide"
        }
        // Only an explicit true gives "night"; both false and null give "day".
        val theme = if (nightMode == true) "night" else "day"
        Reader.emitAnalytics(
            app.event.ResultEvent(
                "Reader_Result_ApplyStyleSettings",
                mapOf("font_size" to fontSize, "theme" to theme, "page_mode" to scroll)
            )
        )
    }
}
