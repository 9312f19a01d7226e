/*
 * Hosts a full-screen editor for text-to-speech display settings: highlight color, follow mode,
 * paragraph marker style and glow intensity, with a live preview of the reader's page. The caller
 * builds an intent from Params, and the screen returns the saved TtsDisplaySettingsUiState as a
 * result extra that getUiStateResult reads back. Each control forwards its change to
 * TtsDisplaySettingsViewModel, whose flows are collected to redraw the controls and the preview. A
 * per-frame loop advances previewPosition so the follow marker moves through the highlighted
 * sentence. A second panel for picking a custom color replaces the settings list while the view
 * model holds a color draft.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Layout
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.color.MaterialColors
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.widget.SelectableView
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.reader.R
import com.solviria.app.reader.page.uistate.TtsCustomHighlightColor
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.page.uistate.TtsHighlightColor
import com.solviria.app.reader.page.uistate.TtsParagraphStyle
import com.solviria.app.reader.page.uistate.TtsPreviewLanguage
import com.solviria.app.reader.page.uistate.fromLanguageCode
import com.solviria.app.reader.tts.buildNativeStyle
import com.solviria.reader.nativ.legado.ui.book.read.page.PageBackgroundHolder
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.preview.PreviewLayoutStyle
import app.reader.databinding.TtsDisplaySettingsBinding
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import java.util.Locale
import kotlin.math.roundToInt
import com.solviria.app.core.R as CoreR
import com.solviria.app.resource.R as ResourceR

class TtsDisplaySettingsActivity : AppCompatActivity() {

    /**
     * Launch arguments. The nativeAppearance snapshot drives the preview when isNativeReader is
     * true, and the readium fields drive it otherwise. A null readerNightMode means the system
     * night setting decides the colors.
     */
    @Parcelize
    data class Params(
        val languageCode: String?,
        val initialState: TtsDisplaySettingsUiState,
        val isNativeReader: Boolean,
        val nativeAppearance: TtsReaderAppearanceSnapshot? = null,
        val readerNightMode: Boolean? = null,
        val readiumBackgroundColor: Int? = null,
        val readiumTextColor: Int? = null,
        val readiumParagraphSpacing: Double = 0.0,
        val readiumTextAlign: String? = null,
        val readiumFontScale: Double = 1.0,
        val readiumLineHeight: Double = 1.5,
        val readiumPageMargins: Double = 1.0,
        val readiumLetterSpacing: Double = 0.0,
        val readiumFontFamily: String? = null,
    ) : Parcelable

    /**
     * Both extras share this activity's private keys, so callers must go through createIntent and
     * getUiStateResult rather than reading the extras themselves.
     */
    companion object {
        private const val EXTRA_PARAMS = "tts_display_settings_params"
        private const val EXTRA_RESULT = "tts_display_settings_result"

        fun createIntent(
            context: Context,
            params: Params,
        ): Intent =
            Intent(
                context,
                TtsDisplaySettingsActivity::class.java,
            ).putExtra(EXTRA_PARAMS, params)

        /**
         * Returns null when the intent is null or carries no result, for example after a cancel,
         * which sets no data.
         */
        fun getUiStateResult(intent: Intent?): TtsDisplaySettingsUiState? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and newer the typed overload is used; older releases fall back to the
                // deprecated untyped call below.
                intent?.getParcelableExtra(EXTRA_RESULT, TtsDisplaySettingsUiState::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra<TtsDisplaySettingsUiState>(EXTRA_RESULT)
            }
    }

    private val viewModel by viewModels<TtsDisplaySettingsViewModel>()
    private lateinit var binding: TtsDisplaySettingsBinding
    private lateinit var params: Params
    private lateinit var previewContext: Context
    private lateinit var colorAdapter: HighlightColorAdapter
    private lateinit var paragraphStyleAdapter: TtsParagraphStyleAdapter
    /**
     * Set while applyUiState writes state into the switches and slider, so their listeners don't
     * send the same value back to the view model.
     */
    private var suppressListeners = false
    /**
     * Frame counter that only grows; renderPreview passes it to findFollowRange to place the
     * moving follow marker.
     */
    private var previewPosition = 0
    private var previewBackground: PageBackgroundHolder? = null
    /**
     * Extra paragraph spacing in pixels for the plain TextView preview. It is set only in
     * showLegacyPreview and stays 0 on the native path.
     */
    private var lineHeightPx: Int = 0

    // Maps the view id of each recent-color chip to the color it shows.
    private val customHighlightColors = LinkedHashMap<Int, TtsCustomHighlightColor>()

    /**
     * The order of the steps matters: params must be read before the night mode is set, the view
     * model is seeded before any flow is collected, and the views are bound before observeUiState
     * and the animation start touching them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val launchParams =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(EXTRA_PARAMS, Params::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Params>(EXTRA_PARAMS)
            }
        // Runs ahead of super.onCreate and any inflation, so the reader's own night mode applies
        // to this screen.
        launchParams?.readerNightMode?.let { setNightMode(it) }
        super.onCreate(savedInstanceState)
        // Without launch params the screen has nothing to edit and closes at once. It sets no
        // result, and finish still plays the slide-out animation.
        if (launchParams == null) {
            finish()
            return
        }
        params = launchParams
        // The preview text is resolved through a context in the book's language, not the app's
        // language, so the sample matches what TTS will read.
        previewContext = createLocalizedContext(fromLanguageCode(launchParams.languageCode))
        viewModel.initialize(params.initialState)
        configureSystemBars()
        binding = TtsDisplaySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupWindowInsets()
        setupViews()
        viewModel.loadRecentCustomColors()
        bindPreviewText()
        observeUiState()
        startPreviewHighlightAnimation()
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // A non-null draft means the custom color picker is open. Back then only
                    // closes the picker and returns to the settings list.
                    if (viewModel.customColorDraftFlow.value != null) {
                        viewModel.cancelCustomColorEdit()
                    } else {
                        cancelAndFinish()
                    }
                }
            },
        )
    }

    /**
     * Every exit path ends here, including cancel, save and missing params, so all of them slide
     * the screen out toward the bottom.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, CoreR.anim.core_slide_out_to_bottom)
    }

    private fun setupWindowInsets() {
        // The bottom padding is captured once, before any insets arrive. Each inset dispatch then
        // adds the nav bar height to this base rather than to padding already increased.
        val originalPaddingBottom = binding.sliderLayout.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.sliderLayout) { view, insets ->
            applyInsetsPadding(originalPaddingBottom, view, insets)
        }
        ViewCompat.requestApplyInsets(binding.sliderLayout)

        // Posted so the close button gets accessibility focus only after the first layout pass.
        binding.ivClose.post {
            binding.ivClose.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }
    }

    /**
     * Returns the insets unchanged, so views below the panel still receive them.
     */
    private fun applyInsetsPadding(original: Int, panel: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        panel.setPadding(panel.paddingLeft, panel.paddingTop, panel.paddingRight, original + navInsets.bottom)
        return insets
    }

    private fun configureSystemBars() {
        // Draws edge to edge with a transparent status bar; the slider panel supplies its own
        // bottom inset padding instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        val navBarColor = ContextCompat.getColor(this, R.color.reader_color_dialog_bg)
        window.navigationBarColor = navBarColor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the system contrast scrim on Android 10 and newer so the nav bar shows the
            // dialog color exactly.
            window.isNavigationBarContrastEnforced = false
        }

        val controllerCompat = WindowInsetsControllerCompat(window, window.decorView)
        // Icon brightness follows the luminance of each bar's background: dark icons on light
        // colors, light icons on dark colors.
        controllerCompat.isAppearanceLightNavigationBars = SystemBarsUtils.isLightColor(navBarColor)
        controllerCompat.isAppearanceLightStatusBars =
            SystemBarsUtils.isLightColor(ContextCompat.getColor(this, R.color.reader_color_reader_bg))
    }

    private fun setupViews() {
        binding.ivClose.contentDescription = getString(R.string.str_a11y_close)
        binding.cardSave.contentDescription = getString(ResourceR.string.tts_display_settings_save)
        binding.ivClose.throttleClick { onCloseClick() }
        binding.cardSave.throttleClick { onSaveClick() }
        // Tapping a highlight swatch is routed through onColorSelected, where the AUTO entry opens
        // the custom editor instead of being set directly.
        colorAdapter = HighlightColorAdapter { color -> onColorSelected(color) }

        val panelRoot = binding.customColorPanel.root
        val panelPaddingTop = resources.getDimensionPixelSize(CoreR.dimen.dp_10)
        panelRoot.setPadding(
            panelRoot.paddingLeft,
            panelPaddingTop,
            panelRoot.paddingRight,
            panelRoot.paddingBottom,
        )
        binding.customColorPanel.llBack.contentDescription = getString(R.string.str_a11y_back)
        binding.customColorPanel.llBack.throttleClick { onBackClick() }
        binding.customColorPanel.hueSlider.setModeAndHue(ColorGradientSliderView.Mode.Hue)
        // Red appears at both ends, so the hue track wraps around and hue 0 and hue 360 look the
        // same.
        binding.customColorPanel.hueSlider.setTrackColors(
            intArrayOf(
                R.color.reader_tts_picker_hue_red,
                R.color.reader_tts_picker_hue_orange,
                R.color.reader_tts_picker_hue_yellow,
                R.color.reader_tts_picker_hue_green,
                R.color.reader_tts_picker_hue_cyan,
                R.color.reader_tts_picker_hue_blue,
                R.color.reader_tts_picker_hue_purple,
                R.color.reader_tts_picker_hue_red,
            ).map { ContextCompat.getColor(this, it) }.toIntArray(),
        )
        binding.customColorPanel.lightnessSlider.setModeAndHue(ColorGradientSliderView.Mode.Lightness)
        binding.customColorPanel.hueSlider.setOnProgressChangedListener { progress ->
            viewModel.applyCustomColorProgress(hueProgress = progress)
        }
        binding.customColorPanel.lightnessSlider.setOnProgressChangedListener { progress ->
            viewModel.applyCustomColorProgress(lightnessProgress = progress)
        }
        binding.customColorPanel.btnSaveColor.throttleClick { viewModel.saveCustomColor() }
        // The selected chip's view id is looked up in customHighlightColors. An id not in the map,
        // such as -1 for no selection, does nothing.
        binding.customColorPanel.rvRecentColors.setOnSelectChangeListener { _, selectedId ->
            customHighlightColors[selectedId]?.let(viewModel::selectCustomColor)
        }
        // Chip widths are recomputed only when the row's width changes, not on every layout pass.
        binding.customColorPanel.rvRecentColors.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) updateRecentColorWidths()
        }

        paragraphStyleAdapter = TtsParagraphStyleAdapter(viewModel::setParagraphStyle)
        (binding.rvHighlightColors.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        binding.rvHighlightColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvHighlightColors.adapter = colorAdapter
        colorAdapter.submitList(TtsHighlightColor.entries)

        binding.rvParagraphStyles.adapter = paragraphStyleAdapter
        paragraphStyleAdapter.submitList(TtsParagraphStyle.entries)

        // Each listener checks suppressListeners, so only changes made by the user reach the view
        // model.
        binding.switchPlaybackFollow.setOnCheckedChangeListener { _, checked ->
            if (!suppressListeners) {
                viewModel.setTtsEnabled(checked)
            }
        }
        binding.switchParagraphMarker.setOnCheckedChangeListener { _, checked ->
            if (!suppressListeners) {
                viewModel.setHighlightEnabled(checked)
            }
        }
        // Both the live drag callback and the release callback send the value, so the preview
        // follows the drag and the final value is always recorded.
        binding.seekGlowIntensity.setOnValueChangeListener(
            object : FontSliderView.OnValueChangeListener {
                override fun onValueChanged(value: Int) {
                    if (!suppressListeners) {
                        viewModel.setHighlightIntensity(value)
                    }
                }

                override fun onValueChangeFinished(value: Int) {
                    if (!suppressListeners) {
                        viewModel.setHighlightIntensity(value)
                    }
                }
            },
        )
    }

    private fun onCloseClick() {
        cancelAndFinish()
    }

    private fun onSaveClick() {
        finishWithResult()
    }

    private fun onBackClick() {
        viewModel.cancelCustomColorEdit()
    }

    /**
     * AUTO seeds the editor with the exact color the current settings resolve to on this
     * background, so editing starts from the color the user already sees.
     */
    private fun onColorSelected(color: TtsHighlightColor) {
        if (color == TtsHighlightColor.AUTO) {
            val state = viewModel.displaySettingsFlow.value
            viewModel.beginCustomColorEdit(
                state.resolvePalette(
                    context = this,
                    nightMode = params.readerNightMode,
                    surfaceColor = getCurrentBackgroundColor(),
                ).exact,
                isNightMode(),
            )
        } else {
            viewModel.setHighlightColor(color)
        }
    }

    /**
     * Each flow gets its own coroutine, which repeatOnLifecycle cancels on stop and restarts on
     * start.
     */
    private fun observeUiState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.displaySettingsFlow.collect(::applyUiState)
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A non-null draft swaps the title, close button, settings list and save card for
                // the custom color panel. A null draft swaps them back.
                viewModel.customColorDraftFlow.collect { draft ->
                    val showPicker = draft != null
                    binding.tvTitle.isVisible = !showPicker
                    binding.ivClose.isVisible = !showPicker
                    binding.scrollSettings.isVisible = !showPicker
                    binding.cardSave.isVisible = !showPicker
                    binding.customColorPanel.root.isVisible = showPicker
                    selectMatchingColor(draft)
                    if (draft != null) {
                        // Hue runs from 0 to 360 and slider progress from 0 to 1, so hue 180 puts
                        // the thumb at 0.5.
                        binding.customColorPanel.hueSlider.setProgressValue(draft.hue / 360f)
                        // The lightness track is sampled at 21 points for the current hue:
                        // index/20 × 100 gives tones 0, 5, 10 and so on up to 100.
                        binding.customColorPanel.lightnessSlider.setTrackColors(
                            IntArray(21) { index ->
                                HighlightColorMapper.customColorArgb(
                                    hue = draft.hue,
                                    tone = index / 20f * 100f,
                                    nightMode = isNightMode(),
                                )
                            },
                        )
                        // Tone is on a 0 to 100 scale, so a tone of 40 gives progress 0.4.
                        binding.customColorPanel.lightnessSlider.setProgressValue(draft.tone / 100f)
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.recentColorsFlow.collect(::renderRecentColors)
            }
        }
    }

    /**
     * Only the switches and the slider are wrapped in suppressListeners, because they are the only
     * controls here that write back through change listeners.
     */
    private fun applyUiState(state: TtsDisplaySettingsUiState) {
        suppressListeners = true
        binding.switchPlaybackFollow.isChecked = state.playbackFollowEnabled
        binding.switchParagraphMarker.isChecked = state.paragraphMarkerEnabled
        binding.seekGlowIntensity.setCurrentValue(state.glowIntensity)
        suppressListeners = false
        colorAdapter.selectedColor = state.highlightColor
        paragraphStyleAdapter.setSelectedStyle(state.paragraphStyle)
        // The paragraph style choices are shown only while the paragraph marker is on.
        binding.rvParagraphStyles.isVisible = state.paragraphMarkerEnabled
        binding.tvParagraphStyle.isVisible = state.paragraphMarkerEnabled
        renderPreview(state)
    }

    /**
     * The native or plain preview is chosen once, from isNativeReader. The current state is drawn
     * right away instead of waiting for the first flow emission.
     */
    private fun bindPreviewText() {
        binding.tvPreviewTitle.text = previewContext.getString(ResourceR.string.tts_preview_title)
        val previewText = previewContext.getString(ResourceR.string.tts_preview_body).formatPreviewText()
        binding.tvPreviewBody.text = previewText
        if (params.isNativeReader) {
            showNativePreview()
        } else {
            showLegacyPreview()
        }
        renderPreview(viewModel.displaySettingsFlow.value)
    }

    /**
     * Called by the state collector and by the per-frame loop. The highlight always covers the
     * same sentence, while the follow range moves with previewPosition and is omitted when
     * playback follow is off.
     */
    private fun renderPreview(state: TtsDisplaySettingsUiState) {
        val previewText = previewContext.getString(ResourceR.string.tts_preview_body).formatPreviewText()
        val highlightRange = findSentenceRange(previewText)
        val markerRange =
            if (state.playbackFollowEnabled) {
                previewText.findFollowRange(
                    highlightRange,
                    previewPosition,
                    previewContext.resources.configuration.locales[0],
                )
            } else {
                null
            }
        val palette =
            state.resolvePalette(
                context = this,
                nightMode = params.readerNightMode,
                surfaceColor = getCurrentBackgroundColor(),
            )
        // The native view takes ranges plus a style object. The TextView gets new spanned text on
        // every call, and layoutProvider reads its current layout lazily at draw time.
        if (params.isNativeReader) {
            binding.viewNativePreview.setHighlight(
                highlightRange = highlightRange,
                followRange = markerRange,
                style =
                    state.buildNativeStyle(
                        palette = palette,
                        unit = resources.getDimension(CoreR.dimen.dp_1),
                        dashLength = resources.getDimension(CoreR.dimen.dp_2),
                    ),
            )
        } else {
            binding.tvPreviewBody.text =
                previewText.buildHighlightedText(
                    highlightRange = highlightRange,
                    followRange = markerRange,
                    state = state,
                    palette = palette,
                    paragraphHeight = resources.getDimension(CoreR.dimen.dp_1) / 2f,
                    paragraphStrokeWidth = resources.getDimension(CoreR.dimen.dp_1),
                    paragraphIndentWidth = resources.getDimension(CoreR.dimen.dp_1),
                    followGradientHeight = resources.getDimension(CoreR.dimen.dp_2),
                    layoutProvider = { binding.tvPreviewBody.layout },
                    bodyLineHeight = lineHeightPx,
                )
        }
    }

    // Picks the second sentence of the preview text; falls back to the start when there is none.
    private fun findSentenceRange(text: String): IntRange {
        // Both full-width CJK marks and ASCII marks end a sentence, and so does a newline.
        val delimiters = charArrayOf('。', '！', '？', '.', '!', '?', '\n')
        // With no delimiter in the text, first is -1, so the search for a start begins at the
        // text's beginning.
        val first = text.indexOfAny(delimiters).takeIf { it >= 0 } ?: -1
        // Example: for "Hi. Yo there." the first '.' is at 2, whitespace is skipped to 'Y' at 4,
        // and the next '.' is at 12, giving 4..12 with its end mark included.
        val start = (first + 1).coerceAtLeast(0).let { index ->
            (index until text.length).firstOrNull { !text[it].isWhitespace() } ?: 0
        }
        // With no later mark, the range runs to the last character, and coerceAtLeast keeps the
        // end from falling before start on short text.
        val end = text.indexOfAny(delimiters, startIndex = start).takeIf { it >= start } ?: (text.length - 1).coerceAtLeast(start)
        return IntRange(start, end)
    }

    private fun showNativePreview() {
        val appearance = params.nativeAppearance ?: TtsReaderAppearanceSnapshot.createDefault()
        // A copy of the shared content paint is made, so the reader's appearance can be applied
        // without changing ChapterProvider.contentPaint.
        val paint = TextPaint(ChapterProvider.contentPaint).apply {
            typeface = ChapterProvider.contentPaint.typeface ?: ChapterProvider.defaultTypeface
            textSize = appearance.textSize
            color = appearance.textColor
            letterSpacing = appearance.letterSpacing
            isFakeBoldText = appearance.fakeBoldText
            textSkewX = appearance.textSkewX
            fontFeatureSettings = appearance.fontFeatureSettings
        }
        binding.tvPreviewBody.isVisible = false
        binding.viewNativePreview.isVisible = true
        binding.viewNativePreview.setText(
            previewContext.getString(ResourceR.string.tts_preview_body).formatPreviewText(),
            PreviewLayoutStyle(
                paint,
                ChapterProvider.paragraphIndent,
                appearance.lineSpacingExtra,
                appearance.textBottomJustify,
                appearance.indentWidth,
                appearance.useZhLayout,
                appearance.fullJustify,
                appearance.layoutWidth,
                appearance.paragraphSpacing,
            ),
        )
        // The background holder redraws settingsLayout whenever its rendering changes. It gets a
        // size only after layout, which is why the resize is posted.
        val background = PageBackgroundHolder { binding.settingsLayout.invalidate() }
        binding.settingsLayout.background = background.renderedBackground
        binding.settingsLayout.post {
            background.resize(binding.settingsLayout.width, binding.settingsLayout.height)
        }
        // Kept so onDestroy can close it.
        previewBackground = background
        applyPreviewMargins(appearance.paddingLeft, appearance.paddingRight)
        updateStatusBarAppearance(appearance.backgroundColor)
    }

    private fun showLegacyPreview() {
        binding.tvPreviewBody.apply {
            // Font scale multiplies a 16 sp base: a scale of 1.25 gives 20 sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, (params.readiumFontScale * 16.0).toFloat())
            typeface = Typeface.create(params.readiumFontFamily, Typeface.NORMAL)
            letterSpacing = params.readiumLetterSpacing.toFloat()
            includeFontPadding = false
            setLineSpacing(0f, params.readiumLineHeight.toFloat())
        }
        params.readiumTextColor?.let(binding.tvPreviewBody::setTextColor)
        params.readiumBackgroundColor?.let { backgroundColor ->
            binding.settingsLayout.setBackgroundColor(backgroundColor)
            updateStatusBarAppearance(backgroundColor)
        }
        // Paragraph spacing is a multiple of the text size in pixels: 0.5 with 40 px text gives 20
        // px.
        lineHeightPx = (params.readiumParagraphSpacing * binding.tvPreviewBody.textSize).roundToInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Justification exists only on API 26 and newer. Only the value "JUSTIFY" turns it on;
            // CENTER and RIGHT are handled through gravity below.
            binding.tvPreviewBody.justificationMode =
                when (params.readiumTextAlign) {
                    "JUSTIFY" -> Layout.JUSTIFICATION_MODE_INTER_WORD
                    else -> Layout.JUSTIFICATION_MODE_NONE
                }
        }
        // Any value other than CENTER or RIGHT, including null, aligns to the start.
        binding.tvPreviewBody.gravity = when (params.readiumTextAlign) {
            "CENTER" -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            "RIGHT" -> Gravity.TOP or Gravity.END
            else -> Gravity.TOP or Gravity.START
        }
        // Page margins scale a 16 dp base on each side: 1.5 gives 24 dp, converted to pixels for
        // this display.
        val horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (16.0 * params.readiumPageMargins).toFloat(), resources.displayMetrics).toInt()
        applyPreviewMargins(horizontalPadding, horizontalPadding)
    }

    private fun applyPreviewMargins(
        left: Int,
        right: Int,
    ) {
        // The title, body and native preview all get the same side margins, so whichever preview
        // is visible lines up with the title.
        listOf(binding.tvPreviewTitle, binding.tvPreviewBody, binding.viewNativePreview).forEach { view ->
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginStart = left
            layoutParams.marginEnd = right
            // The params are set back on the view so it lays out again with the new margins.
            view.layoutParams = layoutParams
        }
    }

    /**
     * Keeps status bar icons readable against the preview background, which can differ from the
     * default colors set in configureSystemBars.
     */
    private fun updateStatusBarAppearance(backgroundColor: Int) {
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            SystemBarsUtils.isLightColor(backgroundColor)
    }

    /**
     * Finds the chip whose stored hue and tone match the draft and selects it by view id. With no
     * draft or no match, -1 is passed.
     */
    private fun selectMatchingColor(editor: TtsHighlightColorEditorState?) {
        val index =
            customHighlightColors.entries.find {
                editor != null && it.value.hue == editor.hue && it.value.tone == editor.tone
            }?.key ?: -1
        binding.customColorPanel.rvRecentColors.setCurrentSelected(index, false)
    }

    /**
     * Chips are reused by position: extras are removed from the end and missing ones are added, so
     * the row always has exactly one chip per color.
     */
    private fun renderRecentColors(colors: List<TtsCustomHighlightColor>) {
        val customBinding = binding.customColorPanel
        customBinding.tvRecentLabel.isVisible = colors.isNotEmpty()
        customBinding.rvRecentColors.isVisible = colors.isNotEmpty()
        val layout = customBinding.rvRecentColors
        while (layout.childCount > colors.size) {
            layout.removeViewAt(layout.childCount - 1)
        }
        // The id-to-color map is rebuilt from scratch, so every chip maps to the color at its
        // current position.
        customHighlightColors.clear()
        colors.forEachIndexed { index, color ->
            val view =
                layout.getChildAt(index) as? SelectableView ?: SelectableView(this).apply {
                    id = View.generateViewId()
                    isFocusable = true
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    rippleColor =
                        ColorStateList.valueOf(MaterialColors.getColor(this, android.R.attr.colorControlHighlight))
                    // New chips start at a 1 dp width placeholder. updateRecentColorWidths below
                    // sets their real width.
                    layout.addView(
                        this,
                        LinearLayout.LayoutParams(
                            resources.getDimensionPixelSize(CoreR.dimen.dp_1),
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        ),
                    )
                }
            customHighlightColors[view.id] = color
            view.contentDescription = getString(ResourceR.string.str_a11y_recent_color, index + 1)
            // Each chip shows the exact color the palette resolves to for the current night mode
            // and page background, as the preview does.
            view.setCardBackgroundColor(
                HighlightColorMapper
                    .buildPalette(color, isNightMode(), getCurrentBackgroundColor())
                    .exact,
            )
        }
        updateRecentColorWidths()
        // Selection is reapplied after rebuilding, because the chip that matches the open draft
        // may have changed.
        selectMatchingColor(viewModel.customColorDraftFlow.value)
    }

    // Fits six chips with five gaps into the available width.
    private fun updateRecentColorWidths() {
        val view = binding.customColorPanel.rvRecentColors
        // Does nothing before the first layout. The layout change listener calls it again once a
        // width exists.
        if (view.width <= 0) return
        val gap = resources.getDimensionPixelSize(CoreR.dimen.dp_10)
        // Example: a 660 px row with 30 px gaps gives (660 − 150) / 6 = 85 px per chip; it never
        // goes below 1 dp.
        val width = ((view.width - gap * 5) / 6).coerceAtLeast(resources.getDimensionPixelSize(CoreR.dimen.dp_1))
        (0 until view.childCount).forEach { index ->
            val child = view.getChildAt(index)
            val params = child.layoutParams as LinearLayout.LayoutParams
            params.width = width
            child.layoutParams = params
        }
    }

    private fun isNightMode(): Boolean {
        // The reader's own night mode wins. Only when it is null does the system uiMode decide.
        return params.readerNightMode ?: ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    }

    private fun getCurrentBackgroundColor(): Int {
        // Uses the same fallbacks as the preview setup, so palettes resolve against the background
        // that is actually shown.
        return if (params.isNativeReader) {
            (params.nativeAppearance ?: TtsReaderAppearanceSnapshot.createDefault()).backgroundColor
        } else {
            params.readiumBackgroundColor ?: ContextCompat.getColor(this, R.color.reader_color_reader_bg)
        }
    }

    override fun onDestroy() {
        // Releases the background holder created for the native preview; it stays null on the
        // plain path.
        previewBackground?.close()
        super.onDestroy()
    }

    private fun cancelAndFinish() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * While the screen is started, the loop advances one step per frame and redraws. It pauses on
     * stop and resumes on start.
     */
    private fun startPreviewHighlightAnimation() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    awaitFrame()
                    previewPosition++
                    renderPreview(viewModel.displaySettingsFlow.value)
                }
            }
        }
    }

    /**
     * The result is returned only after the view model's save finishes. If the activity is
     * destroyed first, lifecycleScope cancels the coroutine and no result is set.
     */
    private fun finishWithResult() {
        lifecycleScope.launch {
            val result = viewModel.saveDisplaySettings()
            setResult(
                RESULT_OK,
                Intent().putExtra(EXTRA_RESULT, result),
            )
            finish()
        }
    }

    /**
     * The activity's configuration is copied with only the locale changed, so just the preview
     * strings change language. The when has no else branch, so a new TtsPreviewLanguage value will
     * not compile until it is mapped here.
     */
    private fun createLocalizedContext(language: TtsPreviewLanguage): Context {
        val languageTag =
            when (language) {
                TtsPreviewLanguage.SIMPLIFIED_CHINESE -> "zh-CN"
                TtsPreviewLanguage.ENGLISH -> "en"
                TtsPreviewLanguage.TRADITIONAL_CHINESE -> "zh-TW"
                TtsPreviewLanguage.JAPANESE -> "ja"
                TtsPreviewLanguage.KOREAN -> "ko"
                TtsPreviewLanguage.SPANISH -> "es"
                TtsPreviewLanguage.FRENCH -> "fr"
                TtsPreviewLanguage.HINDI -> "hi"
                TtsPreviewLanguage.RUSSIAN -> "ru"
            }
        val configuration = Configuration(resources.configuration).apply {
            setLocale(Locale.forLanguageTag(languageTag))
        }
        return createConfigurationContext(configuration)
    }
}
