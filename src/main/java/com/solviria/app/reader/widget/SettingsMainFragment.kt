/*
 * Drives the reader's quick-settings panel: font size slider, line spacing presets, theme color
 * cards, background previews, page-turn mode, and entries to font, gesture and more settings. Each
 * control takes one of two paths chosen by usesEditorPreferences(). For an OnlineReadingSource it
 * reports values through the setOn… callbacks and reads them back from ReaderStyleConfig.
 * Otherwise it writes into a Readium EpubPreferencesEditor and commits through the
 * user-preferences view model. State comes in from the editor flow, the selected-font flow,
 * ReaderPreference reads and syncBackgroundState. colorMode and customColorValue together hold the
 * current base color, and onNightModeChanged swaps in day or night resources only while it
 * restyles.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.load
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import com.solviria.app.reader.utils.SystemFonts
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.shared.publication.epub.EpubLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import app.reader.databinding.SettingsMainFragmentBinding
import androidx.core.content.res.ResourcesCompat
import app.model.ReaderTheme
import app.model.SettingValue
import reader.session.OnlineReadingSource
import kotlin.math.roundToInt

/**
 * Implements NightModeListener so a host can restyle the panel for day or night through
 * onNightModeChanged without recreating it.
 */
class SettingsMainFragment : Fragment(), NightModeListener {

    /**
     * Set only during onNightModeChanged. While it is non-null, getThemedResources returns it, so
     * colors and drawables resolve for the requested day/night mode rather than the fragment's own
     * configuration.
     */
    private var themedResources: Resources? = null

    companion object {
        /**
         * Plain no-argument factory with no arguments bundle, so all state reaches the fragment
         * through callbacks and view models after creation.
         */
        fun createFragment(): SettingsMainFragment {
            return SettingsMainFragment()
        }
    }

    /**
     * Assigned in onCreateView and never cleared here, so any method that touches it must run
     * after the view has been created.
     */
    private lateinit var binding: SettingsMainFragmentBinding

    private val readerViewModel: ReaderViewModel by activityViewModels()
    /**
     * Resolved lazily on first access from the activity-scoped ReaderViewModel. It may be null,
     * and then every Readium-path read, write and commit is skipped through safe calls.
     */
    private val userPreferencesViewModel: UserPreferencesViewModel<*, *>? by lazy {
        readerViewModel.getUserPreferencesViewModel()
    }

    /**
     * Exposes the same lazily resolved instance to other classes in the module.
     */
    internal fun userPreferencesViewModelOf(): UserPreferencesViewModel<*, *>? = userPreferencesViewModel

    /**
     * Lets a caller push an editor value through the same rendering path the editor flow uses. On
     * the online path the argument is ignored and stored config is re-read instead.
     */
    internal fun onPreferenceEditorChanged(editor: Any?) = applyEditorPreferences(editor)

    /**
     * Listeners installed by the host through the setOn… methods. Each stays null until it is set,
     * and every call site uses ?.invoke, so an unset listener turns its action into a no-op.
     */
    private var _onFontSettingClick: (() -> Unit)? = null
    private var _onGestureSettingClick: (() -> Unit)? = null
    private var _onColorModeChanged: ((ReaderTheme) -> Unit)? = null
    private var _onBackgroundImageChanged: ((ReaderTheme, Int?) -> Unit)? = null
    private var _onCustomColorBackgroundChanged: ((Int, Int?) -> Unit)? = null
    private var _onCustomColorClick: (() -> Unit)? = null
    private var _onCustomBackgroundClick: ((CustomBackgroundBaseColorSource) -> Unit)? = null
    private var _onMoreLineSpacingClick: (() -> Unit)? = null
    private var _onMoreSettingsClick: (() -> Unit)? = null
    private var _onPageTurnModeChanged: ((String) -> Unit)? = null
    private var _onFontSizeChanged: ((Int, Double) -> Unit)? = null
    private var _onLineSpacingChanged: ((Int) -> Unit)? = null
    private var _onColorThemeResolved: ((ReaderTheme, Int, Int, Int) -> Unit)? = null
    /**
     * colorMode is the last applied preset theme. customColorValue is non-null only while a custom
     * base color is active, and then it takes precedence over colorMode in
     * getSelectedBackgroundPreview and applyBackgroundImage.
     */
    private var colorMode: ReaderTheme = ReaderTheme.Light
    private var customColorValue: Int? = null
    /**
     * Night-mode override from setAppearanceNightMode. Null means
     * updateColorSelectionFromPreference falls back to the view model's current color mode.
     */
    private var appearanceNightMode: Boolean? = null
    /**
     * Record of the last chosen theme name, the last rendered font scale and the last page-turn
     * mode name.
     */
    private var colorModeName = "day"
    private var currentFontSize = 1.0
    private var pageTurnMode = "scroll"
    /**
     * fontSizeJob debounces slider updates and commitJob holds the latest editor commit. Each is
     * cancelled before its replacement is launched.
     */
    private var fontSizeJob: Job? = null
    private var commitJob: Job? = null

    /**
     * Maps font scale 0.8..3.84 onto slider progress 24..100 through the two linear functions
     * below, with 1.0 as the default.
     */
    private val sliderMapper = SettingValue(
        actualRange = 0.8..3.84,
        progressMin = 24,
        progressMax = 100,
        progressInterval = 1,
        defaultValue = 1.0,
        offsetProgress = false,
        valueToProgressMapper = ::fontSizeToSliderValue,
        progressToValueMapper = ::sliderValueToFontSize
    )

    // Linear mapping between the font scale and the slider position
    private fun fontSizeToSliderValue(value: Double): Int {
        // Subtracts the 0.8 minimum, spreads 4 scale units over 100 steps and adds the 24 offset.
        // So 0.8 gives 24, 1.0 gives 29 and 3.84 gives 100.
        return ((value - 0.8) / 4 * 100 + 24).roundToInt()
    }

    private fun sliderValueToFontSize(percent: Int): Double {
        // Inverse of fontSizeToSliderValue for integer progress. The multiplication is integer
        // arithmetic before the division by 100.0, so each step is 0.04. For example 29 gives
        // 20/100.0 + 0.8 = 1.0, and 100 gives 3.84.
        return (percent - 24) * 4 / 100.0 + 0.8
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching, because the fragment manager adds the returned root to the
        // container itself.
        binding = SettingsMainFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ReaderLogger.debug("SettingsMainFragment", "onViewCreated: 开始初始化视图")

        // Listeners and default selections are installed first. refreshFontPreferences then
        // renders the stored values, and setupObserver starts the flows and reads that keep them
        // current.
        initViews()

        // Only the online path renders font size, spacing and page-turn mode synchronously here.
        // The Readium path waits for the editor flow collected in setupObserver.
        if (usesEditorPreferences()) {
            refreshFontPreferences()
        }

        setupObserver()
        ReaderLogger.debug("SettingsMainFragment", "onViewCreated: 视图初始化完成")
    }

    private fun initViews() {
        updatePreferenceViews()
        setupAccessibility()
        setupFontSliderListener()
        setupLineSpacingListeners()
        setupColorCustomClick()
        // Installs a Light preview with the plain color card selected.
        // updateColorSelectionFromPreference, launched later from setupObserver, overwrites this
        // default with the stored values.
        setupBackgroundCustomClick()
        setupColorSelectionListener()
        setupFontSettingClick()
        setupGestureSettingClick()
        setupMoreSettingsEntry()
        refreshFontColorPreview()
    }

    private fun usesEditorPreferences(): Boolean {
        // Decides the path for every control. It is true only when the repository info is an
        // OnlineReadingSource, and false for any other value including null. It is re-evaluated on
        // each call, not cached.
        val repositoryInfo = readerViewModel.getRepositoryInfo()
        return repositoryInfo is OnlineReadingSource
    }

    private fun normalizeBackgroundId(viewId: Int): Int {
        // Accepts only the four background card ids. Anything else, such as -1 for no selection,
        // collapses to the plain color card, so callers always get a valid target.
        return when (viewId) {
            R.id.background_color,
            R.id.background_image_one,
            R.id.background_image_two,
            R.id.background_custom -> viewId

            else -> R.id.background_color
        }
    }

    private fun backgroundIdForHref(href: String?): Int {
        // Maps a stored image href to the preview card that shows it, after .png names are
        // normalized. For example "background/ic_reader_bg_image_blue_two.png" becomes the .webp
        // name and selects background_image_two. A null or unknown href selects background_color.
        // These hrefs are the same strings used in buildPreviewStyle and buildCustomPreviewStyle,
        // so the two lists must change together.
        return when (if (href != null) normalizeBackgroundHref(href) else null) {
            "background/ic_reader_bg_image_white_one.webp",
            "background/ic_reader_bg_image_yellow_one.webp",
            "background/ic_reader_bg_image_green_one.webp",
            "background/ic_reader_bg_image_blue_one.webp",
            "background/ic_reader_bg_image_black_one.webp" -> R.id.background_image_one

            "background/ic_reader_bg_image_white_two.webp",
            "background/ic_reader_bg_image_yellow_two.webp",
            "background/ic_reader_bg_image_green_two.webp",
            "background/ic_reader_bg_image_blue_two.webp",
            "background/ic_reader_bg_image_black_two.webp" -> R.id.background_image_two

            else -> R.id.background_color
        }
    }

    private fun normalizeBackgroundHref(href: String): String {
        // Only hrefs that start with the background image prefix and end in .png are rewritten.
        // Every other string, including .webp names, passes through unchanged.
        return if (href.startsWith("background/ic_reader_bg_image_") && href.endsWith(".png")) {
            "${href.removeSuffix(".png")}.webp"
        } else {
            href
        }
    }

    private fun colorSourceForId(colorId: Int): CustomBackgroundBaseColorSource {
        // Reads the selected color card back as a source. Any id not listed, including the custom
        // card and -1 for no selection, yields CUSTOM.
        return when (colorId) {
            R.id.color_white -> CustomBackgroundBaseColorSource.LIGHT
            R.id.color_black -> CustomBackgroundBaseColorSource.DARK
            R.id.color_yellow -> CustomBackgroundBaseColorSource.YELLOW
            R.id.color_green -> CustomBackgroundBaseColorSource.GREEN
            R.id.color_blue -> CustomBackgroundBaseColorSource.BLUE
            else -> CustomBackgroundBaseColorSource.CUSTOM
        }
    }

    private fun colorIdForSource(source: CustomBackgroundBaseColorSource): Int {
        // Inverse of colorSourceForId for all six sources. The when is exhaustive, so adding an
        // enum value breaks compilation here until it is mapped.
        return when (source) {
            CustomBackgroundBaseColorSource.LIGHT -> R.id.color_white
            CustomBackgroundBaseColorSource.DARK -> R.id.color_black
            CustomBackgroundBaseColorSource.YELLOW -> R.id.color_yellow
            CustomBackgroundBaseColorSource.GREEN -> R.id.color_green
            CustomBackgroundBaseColorSource.BLUE -> R.id.color_blue
            CustomBackgroundBaseColorSource.CUSTOM -> R.id.color_custom
        }
    }

    private fun colorSourceForMode(readerTheme: ReaderTheme): CustomBackgroundBaseColorSource {
        // Covers preset themes only. A custom base color is decided by the caller from isCustom
        // and never passes through here.
        return when (readerTheme) {
            ReaderTheme.Light -> CustomBackgroundBaseColorSource.LIGHT
            ReaderTheme.Dark -> CustomBackgroundBaseColorSource.DARK
            ReaderTheme.Yellow -> CustomBackgroundBaseColorSource.YELLOW
            ReaderTheme.Green -> CustomBackgroundBaseColorSource.GREEN
            ReaderTheme.Blue -> CustomBackgroundBaseColorSource.BLUE
        }
    }

    private suspend fun customColorEntranceColor(): Int? {
        // The most recent stored custom color, or null when that list is empty. It decides how the
        // custom color card is drawn.
        return ReaderPreference.getRecentCustomBackgroundColors().firstOrNull()
    }

    private fun applyCustomColorEntrance(customColor: Int?) {
        // With no recent color the card is made transparent and shows its picker icon. Otherwise
        // the icon is hidden and the card is filled with that color.
        if (customColor == null) {
            binding.ivColorCustom.visibility = View.VISIBLE
            binding.colorCustom.setCardBackgroundColor(
                ResourcesCompat.getColor(resources, android.R.color.transparent, null)
            )
        } else {
            binding.ivColorCustom.visibility = View.GONE
            binding.colorCustom.setCardBackgroundColor(customColor)
        }
    }

    private fun applyColorSelectorTheme(isNight: Boolean) {
        // Restyles the page-turn selector from getThemedResources, so during onNightModeChanged
        // the colors come from the requested mode.
        val strokeColor = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_setting_item_stroke_color,
            null
        )
        val selectedBgColor = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_color_setting_item_sel,
            null
        )
        val normalBgColor = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_color_setting_item_nor,
            null
        )
        binding.pageTurnLayout.setSelectedStrokeColor(strokeColor)
        binding.pageTurnLayout.setSelectedBgColor(selectedBgColor)
        binding.pageTurnLayout.setNormalBgColor(normalBgColor)
        applyScrollIcons(isNight)
    }

    private fun applyScrollIcons(isNight: Boolean) {
        // Reloads the four page-turn icons against the themed resources, so the drawables resolve
        // for the requested day/night configuration.
        val resources = getThemedResources()
        val scrollIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_scroll, null)
        val aroundIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_around, null)
        val simulateIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_simulate, null)
        val overlayIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_overlay, null)
        binding.pageTurnScrollIcon.setImageDrawable(scrollIcon)
        binding.pageTurnAroundIcon.setImageDrawable(aroundIcon)
        binding.pageTurnSimulationIcon.setImageDrawable(simulateIcon)
        binding.pageTurnCoverIcon.setImageDrawable(overlayIcon)
    }

    private fun setupAccessibility() {
        // When touch exploration is on, the color and background pickers and their labels are
        // removed from the accessibility tree together with their children. Nothing changes
        // otherwise, and the setting is checked only once, when the views are set up.
        val accessibilityManager =
            requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val enabled = accessibilityManager?.isTouchExplorationEnabled == true
        if (enabled) {
            val hideableViews = listOf<View>(
                binding.tvLabelColor,
                binding.colorLayout,
                binding.tvLabelBackground,
                binding.backgroundLayout
            )
            for (view in hideableViews) {
                ViewCompat.setImportantForAccessibility(
                    view,
                    ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                )
            }
        }
    }

    private fun setupFontSliderListener() {
        binding.fontSliderView.setOnValueChangeListener(object :
            FontSliderView.OnValueChangeListener {
            // On release the online path still debounces, which restarts the 500 ms timer. The
            // Readium path cancels any pending update and applies the value at once.
            override fun onValueChangeFinished(value: Int) {
                if (usesEditorPreferences()) {
                    scheduleFontSizeUpdate(value)
                } else {
                    fontSizeJob?.cancel()
                    updateFontSizePreference(value)
                }
            }

            // Every drag step restarts the debounce, so only a value that stays put for 500 ms is
            // applied.
            override fun onValueChanged(value: Int) {
                scheduleFontSizeUpdate(value)
            }
        })
    }

    private fun scheduleFontSizeUpdate(value: Int) {
        fontSizeJob?.cancel()
        // Launched in the fragment's lifecycleScope, not the view's. Cancelling the previous job
        // first keeps at most one pending update.
        fontSizeJob = lifecycleScope.launch {
            delay(500)
            updateFontSizePreference(value)
        }
    }

    private fun setPageTurnSelection() {
        // Stored page turn mode: 0 cover, 1 slide, 2 simulation, 3 scroll
        val selectedId = when (ReaderStyleConfig.pageAnim) {
            0 -> R.id.page_turn_cover
            1 -> R.id.page_turn_around
            2 -> R.id.page_turn_simulation
            3 -> R.id.page_turn_scroll
            else -> R.id.page_turn_around
        }
        // Any pageAnim outside 0..3 falls through to the slide card in the else branch.
        binding.pageTurnLayout.setCurrentSelected(selectedId, false)
    }

    private fun setupGestureSettingClick() {
        binding.llGestureSet.setOnClickListener {
            ReaderLogger.debug("SettingsMainFragment", "setupGestureSettingClick: 手势设置被点击")
            // Only forwards to the host. Nothing happens if setOnGestureSettingClick was never
            // called.
            _onGestureSettingClick?.invoke()
        }
    }

    private fun setupBackgroundCustomClick() {
        selectBackgroundId(R.id.background_color)
        applyColorMode(ReaderTheme.Light, true)
        binding.backgroundCustom.setSelectable(true)
        binding.backgroundCustom.throttleClick {
            _onCustomBackgroundClick?.invoke(getCustomBaseColorSource())
        }
        // Selecting a card reports the matching image resource of the current preview, or null for
        // the plain color card. The custom card instead asks the host to open its flow with the
        // selected base color source. In every case the restyle of the plain color card is then
        // scheduled.
        binding.backgroundLayout.setOnSelectChangeListener { _, viewId ->
            val preview = getSelectedBackgroundPreview()
            when (viewId) {
                R.id.background_color -> applyBackgroundImage(null)
                R.id.background_image_one -> applyBackgroundImage(preview.imageOneRes)
                R.id.background_image_two -> applyBackgroundImage(preview.imageTwoRes)
                R.id.background_custom -> _onCustomBackgroundClick?.invoke(getCustomBaseColorSource())
            }
            scheduleBackgroundSelection(viewId)
        }
    }

    /**
     * Lets the host push background state into the panel. The base color is applied first, then
     * the color card is optionally re-selected, then the background card. The custom image
     * entrance is refreshed once on every path: through applyBaseColorSource when another card is
     * chosen, or through the explicit launch below when the custom card is chosen.
     */
    fun syncBackgroundState(
        customColor: Int,
        selectedBackgroundId: Int,
        syncColorSelection: Boolean,
        syncColorEntrance: Boolean,
        baseColorSource: CustomBackgroundBaseColorSource
    ) {
        applyBaseColorSource(
            customColorValue = customColor,
            baseColorSource = baseColorSource,
            refreshPreview = selectedBackgroundId != R.id.background_custom
        )
        if (syncColorSelection) {
            if (syncColorEntrance) {
                refreshCustomColorEntrance()
            }
            binding.colorLayout.setCurrentSelected(colorIdForSource(baseColorSource), false)
        }
        // The raw id is normalized, so an unknown id selects the plain color card.
        selectBackgroundId(normalizeBackgroundId(selectedBackgroundId))
        if (selectedBackgroundId == R.id.background_custom) {
            lifecycleScope.launch { updateCustomBackgroundImageEntrance() }
        }
    }

    private fun getSelectedBackgroundPreview(): BackgroundPreviewStyle {
        // A custom color, when one is set, wins over the preset theme.
        return customColorValue?.let(::buildCustomPreviewStyle) ?: buildPreviewStyle(colorMode)
    }

    fun getSelectedBackgroundId(): Int {
        // Always returns one of the four background ids; no selection reads as background_color.
        return normalizeBackgroundId(binding.backgroundLayout.getCurrentSelected())
    }

    fun getCustomBaseColorSource(): CustomBackgroundBaseColorSource {
        // With the custom card selected, or nothing selected, this returns CUSTOM.
        return colorSourceForId(binding.colorLayout.getCurrentSelected())
    }

    private fun applyBaseColorSource(
        customColorValue: Int,
        baseColorSource: CustomBackgroundBaseColorSource,
        refreshPreview: Boolean
    ) {
        // Switches to a preset theme or to the custom color. customColorValue is used only for
        // CUSTOM and ignored for the presets.
        when (baseColorSource) {
            CustomBackgroundBaseColorSource.LIGHT -> applyColorMode(ReaderTheme.Light, refreshPreview)
            CustomBackgroundBaseColorSource.DARK -> applyColorMode(ReaderTheme.Dark, refreshPreview)
            CustomBackgroundBaseColorSource.YELLOW -> applyColorMode(ReaderTheme.Yellow, refreshPreview)
            CustomBackgroundBaseColorSource.GREEN -> applyColorMode(ReaderTheme.Green, refreshPreview)
            CustomBackgroundBaseColorSource.BLUE -> applyColorMode(ReaderTheme.Blue, refreshPreview)
            CustomBackgroundBaseColorSource.CUSTOM -> applyCustomColor(customColorValue, refreshPreview)
        }
    }

    private fun applyColorMode(readerTheme: ReaderTheme, refreshCustomImage: Boolean) {
        // Clearing customColorValue makes later preview and image lookups follow the theme again.
        colorMode = readerTheme
        customColorValue = null
        applyPreviewStyle(buildPreviewStyle(readerTheme))
        if (refreshCustomImage) {
            refreshBackgroundCustomPreview()
        }
    }

    private fun applyCustomColor(customColorValue: Int, refreshCustomImage: Boolean) {
        // colorMode is left as it was, so a later switch back to a preset starts from the last
        // theme.
        this.customColorValue = customColorValue
        applyPreviewStyle(buildCustomPreviewStyle(customColorValue))
        if (refreshCustomImage) {
            refreshBackgroundCustomPreview()
        }
    }

    /**
     * Rebuilds the preview from the current state so its colors are resolved again, for example
     * after a day/night switch. Both branches also refresh the custom background entrance.
     */
    private fun reapplyBackgroundPreview() {
        val customColor = customColorValue
        if (customColor != null) {
            applyCustomColor(customColor, true)
        } else {
            applyColorMode(colorMode, true)
        }
    }

    private fun applyPreviewStyle(previewStyle: BackgroundPreviewStyle) {
        // The plain card and both image cards share the base color. Each image gets an overlay of
        // the same color at 24% opacity on top of the theme's drawable.
        val previewColor = previewStyle.color
        binding.backgroundColor.setCardBackgroundColor(previewColor)
        binding.backgroundColor.setNormalCardBackgroundColor(previewColor)
        binding.backgroundImageOne.setCardBackgroundColor(previewColor)
        binding.backgroundImageOne.setNormalCardBackgroundColor(previewColor)
        binding.backgroundImageTwo.setCardBackgroundColor(previewColor)
        binding.backgroundImageTwo.setNormalCardBackgroundColor(previewColor)
        binding.ivBackgroundImageOne.setImageResource(previewStyle.imageOneRes)
        binding.ivBackgroundImageTwo.setImageResource(previewStyle.imageTwoRes)
        binding.viewBackgroundImageOneTint.setBackgroundColor(previewColor)
        binding.viewBackgroundImageTwoTint.setBackgroundColor(previewColor)
        binding.viewBackgroundImageOneTint.alpha = 0.24f
        binding.viewBackgroundImageTwoTint.alpha = 0.24f
    }

    private fun applyBackgroundImage(backgroundImageRes: Int?) {
        // A custom base color is reported with its color value, otherwise the current preset theme
        // is reported. A null resource means the plain color card, with no image.
        val customColor = customColorValue
        if (customColor != null) {
            _onCustomColorBackgroundChanged?.invoke(customColor, backgroundImageRes)
        } else {
            _onBackgroundImageChanged?.invoke(colorMode, backgroundImageRes)
        }
    }

    private fun dispatchColorModeChange(readerTheme: ReaderTheme, selectedBackgroundId: Int) {
        // Unlike applyBackgroundImage, this always reports the preset theme. With an image card
        // selected, the theme's matching image is sent. With the plain or custom card, only the
        // theme change is sent.
        val previewStyle = buildPreviewStyle(readerTheme)
        when (selectedBackgroundId) {
            R.id.background_image_one -> _onBackgroundImageChanged?.invoke(readerTheme, previewStyle.imageOneRes)
            R.id.background_image_two -> _onBackgroundImageChanged?.invoke(readerTheme, previewStyle.imageTwoRes)
            else -> _onColorModeChanged?.invoke(readerTheme)
        }
    }

    private fun selectBackgroundId(viewId: Int) {
        // Selects the card, then queues the plain color card restyle for any other selection.
        binding.backgroundLayout.setCurrentSelected(viewId, false)
        scheduleBackgroundSelection(viewId)
    }

    private fun scheduleBackgroundSelection(viewId: Int) {
        // There is nothing to restyle when the plain color card itself is selected.
        if (viewId == R.id.background_color) return
        // Posted to the view's message queue. If the selection has changed by the time it runs,
        // the queued restyle is dropped. Otherwise the plain color card is shown unselected with a
        // 1 dp stroke in the themed white stroke color.
        binding.backgroundLayout.post {
            if (binding.backgroundLayout.getCurrentSelected() != viewId) return@post
            binding.backgroundColor.setSelectedState(false)
            binding.backgroundColor.setStrokeWidth(
                resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_1)
            )
            binding.backgroundColor.setStrokeColor(
                ResourcesCompat.getColor(
                    getThemedResources(),
                    R.color.reader_white_stroke_color,
                    null
                )
            )
        }
    }

    private fun refreshBackgroundCustomPreview() {
        // Launched in the fragment's lifecycleScope because the entrance lookup suspends.
        lifecycleScope.launch {
            updateCustomBackgroundImageEntrance()
        }
    }

    private fun buildPreviewStyle(readerTheme: ReaderTheme): BackgroundPreviewStyle {
        // Colors come from getThemedResources, so during onNightModeChanged they match the
        // requested mode. Each theme pairs a background color with two button drawables and the
        // asset hrefs that backgroundIdForHref recognizes.
        val resources = getThemedResources()
        return when (readerTheme) {
            is ReaderTheme.Light -> BackgroundPreviewStyle(
                color = ResourcesCompat.getColor(resources, R.color.reader_color_bg_white, null),
                imageOneRes = R.drawable.ic_reader_bg_image_btn_white_one,
                imageOneHref = "background/ic_reader_bg_image_white_one.webp",
                imageTwoRes = R.drawable.ic_reader_bg_image_btn_white_two,
                imageTwoHref = "background/ic_reader_bg_image_white_two.webp"
            )

            is ReaderTheme.Yellow -> BackgroundPreviewStyle(
                color = ResourcesCompat.getColor(resources, R.color.reader_color_bg_yellow, null),
                imageOneRes = R.drawable.ic_reader_bg_image_btn_yellow_one,
                imageOneHref = "background/ic_reader_bg_image_yellow_one.webp",
                imageTwoRes = R.drawable.ic_reader_bg_image_btn_yellow_two,
                imageTwoHref = "background/ic_reader_bg_image_yellow_two.webp"
            )

            is ReaderTheme.Green -> BackgroundPreviewStyle(
                color = ResourcesCompat.getColor(resources, R.color.reader_color_bg_green, null),
                imageOneRes = R.drawable.ic_reader_bg_image_btn_green_one,
                imageOneHref = "background/ic_reader_bg_image_green_one.webp",
                imageTwoRes = R.drawable.ic_reader_bg_image_btn_green_two,
                imageTwoHref = "background/ic_reader_bg_image_green_two.webp"
            )

            is ReaderTheme.Blue -> BackgroundPreviewStyle(
                color = ResourcesCompat.getColor(resources, R.color.reader_color_bg_blue, null),
                imageOneRes = R.drawable.ic_reader_bg_image_btn_blue_one,
                imageOneHref = "background/ic_reader_bg_image_blue_one.webp",
                imageTwoRes = R.drawable.ic_reader_bg_image_btn_blue_two,
                imageTwoHref = "background/ic_reader_bg_image_blue_two.webp"
            )

            is ReaderTheme.Dark -> BackgroundPreviewStyle(
                color = ResourcesCompat.getColor(resources, R.color.reader_color_bg_black, null),
                imageOneRes = R.drawable.ic_reader_bg_image_btn_black_one,
                imageOneHref = "background/ic_reader_bg_image_black_one.webp",
                imageTwoRes = R.drawable.ic_reader_bg_image_btn_black_two,
                imageTwoHref = "background/ic_reader_bg_image_black_two.webp"
            )
        }
    }

    private fun buildCustomPreviewStyle(customColorValue: Int): BackgroundPreviewStyle {
        // A dark custom color, as judged by isDarkColor, borrows the black image set, and any
        // other color uses the white set.
        return if (CustomBackgroundImageProcessor.isDarkColor(customColorValue)) {
            BackgroundPreviewStyle(
                color = customColorValue,
                imageOneRes = R.drawable.ic_reader_bg_image_btn_black_one,
                imageOneHref = "background/ic_reader_bg_image_black_one.webp",
                imageTwoRes = R.drawable.ic_reader_bg_image_btn_black_two,
                imageTwoHref = "background/ic_reader_bg_image_black_two.webp"
            )
        } else {
            BackgroundPreviewStyle(
                color = customColorValue,
                imageOneRes = R.drawable.ic_reader_bg_image_btn_white_one,
                imageOneHref = "background/ic_reader_bg_image_white_one.webp",
                imageTwoRes = R.drawable.ic_reader_bg_image_btn_white_two,
                imageTwoHref = "background/ic_reader_bg_image_white_two.webp"
            )
        }
    }

    /**
     * Everything one base color needs for the three preview cards: the fill color, plus a drawable
     * resource and an asset href for each image.
     */
    private data class BackgroundPreviewStyle(
        val color: Int,
        val imageOneRes: Int,
        val imageOneHref: String,
        val imageTwoRes: Int,
        val imageTwoHref: String
    )

    private fun setupColorSelectionListener() {
        /**
         * Listens to the page-turn group. The online path knows four modes and reports them by
         * name. The Readium path only toggles between scroll and slide, and updatePreferenceViews
         * hides the other two cards there.
         */
        binding.pageTurnLayout.setOnSelectChangeListener { _, viewId ->
            if (usesEditorPreferences()) {
                when (viewId) {
                    R.id.page_turn_scroll -> setPageTurnMode("scroll")
                    R.id.page_turn_around -> setPageTurnMode("slide")
                    R.id.page_turn_simulation -> setPageTurnMode("simulation")
                    R.id.page_turn_cover -> setPageTurnMode("cover")
                }
            } else {
                when (viewId) {
                    R.id.page_turn_scroll -> setPageTurnModePreference(true)
                    R.id.page_turn_around -> setPageTurnModePreference(false)
                }
            }
        }
    }

    private fun setupFontSettingClick() {
        binding.llFontSet.setOnClickListener {
            ReaderLogger.debug("SettingsMainFragment", "setupFontSettingClick: 字体设置被点击")
            _onFontSettingClick?.invoke()
        }
    }

    /**
     * Each setter replaces the stored listener, and null disables that action. Listeners are read
     * when an event fires, so a setter can be called before or after the view exists.
     */
    fun setOnFontSettingClick(callback: (() -> Unit)?) {
        _onFontSettingClick = callback
    }

    fun setOnGestureSettingClick(callback: (() -> Unit)?) {
        _onGestureSettingClick = callback
    }

    fun setOnColorModeChanged(callback: ((ReaderTheme) -> Unit)?) {
        _onColorModeChanged = callback
    }

    fun setOnBackgroundImageChanged(callback: ((ReaderTheme, Int?) -> Unit)?) {
        _onBackgroundImageChanged = callback
    }

    fun setOnCustomColorBackgroundChanged(callback: ((Int, Int?) -> Unit)?) {
        _onCustomColorBackgroundChanged = callback
    }

    fun setOnCustomColorClick(callback: (() -> Unit)?) {
        _onCustomColorClick = callback
    }

    fun setOnCustomBackgroundClick(callback: ((CustomBackgroundBaseColorSource) -> Unit)?) {
        _onCustomBackgroundClick = callback
    }

    fun setOnMoreLineSpacingClick(callback: (() -> Unit)?) {
        _onMoreLineSpacingClick = callback
    }

    fun setOnMoreSettingsClick(callback: (() -> Unit)?) {
        _onMoreSettingsClick = callback
    }

    fun setOnPageTurnModeChanged(callback: ((String) -> Unit)?) {
        _onPageTurnModeChanged = callback
    }

    fun setOnFontSizeChanged(callback: ((Int, Double) -> Unit)?) {
        _onFontSizeChanged = callback
    }

    fun setOnLineSpacingChanged(callback: ((Int) -> Unit)?) {
        _onLineSpacingChanged = callback
    }

    fun setOnColorThemeResolved(callback: ((ReaderTheme, Int, Int, Int) -> Unit)?) {
        _onColorThemeResolved = callback
    }

    private fun setupColorCustomClick() {
        // Tapping the custom color card only asks the host to act. The selection listener below
        // has no branch for the custom card, so no theme is applied from it.
        binding.colorCustom.throttleClick {
            _onCustomColorClick?.invoke()
        }
        // Each preset card switches the theme through updateColorMode.
        binding.colorLayout.setOnSelectChangeListener { _, viewId ->
            when (viewId) {
                R.id.color_white -> updateColorMode(ReaderTheme.Light)
                R.id.color_yellow -> updateColorMode(ReaderTheme.Yellow)
                R.id.color_green -> updateColorMode(ReaderTheme.Green)
                R.id.color_blue -> updateColorMode(ReaderTheme.Blue)
                R.id.color_black -> updateColorMode(ReaderTheme.Dark)
            }
        }
    }

    private fun setupLineSpacingListeners() {
        // The fifth slot acts as a button for more spacing options. It is selectable only while
        // showCustomLineSpacing is displaying a custom value.
        binding.lineSpacing5.throttleClick {
            showMoreLineSpacingOptions()
        }
        // The presets 1.4, 1.5, 1.8 and 2.0 must match the values checked in updateLineSpacingUI,
        // or a stored preset would render as custom. Picking a preset also returns the fifth slot
        // to its arrow state.
        binding.lineSpacingLayout.setOnSelectChangeListener { _, viewId ->
            when (viewId) {
                R.id.lineSpacing1 -> {
                    hideCustomLineSpacing()
                    updateLineSpacingPreference(1.4)
                }

                R.id.lineSpacing2 -> {
                    hideCustomLineSpacing()
                    updateLineSpacingPreference(1.5)
                }

                R.id.lineSpacing3 -> {
                    hideCustomLineSpacing()
                    updateLineSpacingPreference(1.8)
                }

                R.id.lineSpacing4 -> {
                    hideCustomLineSpacing()
                    updateLineSpacingPreference(2.0)
                }
            }
        }
    }

    private fun showMoreLineSpacingOptions() {
        ReaderLogger.debug("SettingsMainFragment", "显示更多行间距选项")
        _onMoreLineSpacingClick?.invoke()
    }

    private fun setupMoreSettingsEntry() {
        binding.llMoreSettings.throttleClick {
            ReaderLogger.debug("SettingsMainFragment", "setupMoreSettingsClick: 更多设置入口被点击")
            _onMoreSettingsClick?.invoke()
        }
    }

    fun setAppearanceNightMode(isNight: Boolean) {
        // Stored even when there is no view, so the next updateColorSelectionFromPreference call
        // with a null argument uses it. When a view exists, the stored selection is re-read
        // immediately for this mode.
        appearanceNightMode = isNight
        if (isAdded && view != null) {
            lifecycleScope.launch {
                updateColorSelectionFromPreference(isNight)
            }
        }
    }

    /**
     * The editor flow is collected only while the view is resumed, so preference updates made
     * while paused are applied on resume. The font flow is collected for as long as the view exists.
     */
    private fun setupObserver() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // With a null view model this collector never starts.
                userPreferencesViewModel?.editor?.collect { editor ->
                    applyEditorPreferences(editor)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            readerViewModel.fontSelectionUseCase.getSelectedFontState().collect { preferenceFont ->
                showPreferenceFont(preferenceFont)
            }
        }

        // Runs once per view creation in the fragment's lifecycleScope. Passing null lets the
        // stored override, or failing that the view model's current mode, decide between day and
        // night.
        lifecycleScope.launch {
            updateColorSelectionFromPreference(null)
        }
    }

    private fun showPreferenceFont(preferenceFont: ReaderFont?) {
        ReaderLogger.debug("SettingsMainFragment", "preferenceFont:$preferenceFont")
        // A null font leaves the label untouched. Only downloaded non-Readium fonts get their own
        // typeface, and a null from loadTypeface or any exception falls back to Typeface.DEFAULT.
        preferenceFont?.let {
            binding.tvFont.text = it.fontName
            val typeface = try {
                if (!it.isReadiumFont && it.isDownloaded) {
                    SystemFonts.loadTypeface(it.fontPath) ?: Typeface.DEFAULT
                } else {
                    Typeface.DEFAULT
                }
            } catch (e: Exception) {
                Typeface.DEFAULT
            }
            binding.tvFont.typeface = typeface
        }
    }

    private suspend fun updateColorSelectionFromPreference(isNight: Boolean?) {
        // Renders stored color state in a fixed order: custom color card, day/night choice, base
        // color, then background card and custom image entrance.
        applyCustomColorEntrance(customColorEntranceColor())
        // Precedence is the explicit argument, then the stored override, then the view model's
        // current color mode.
        val isDarkMode = isNight ?: appearanceNightMode ?: readerViewModel.getCurrentColorMode().isNight
        val backgroundColor = ReaderPreference.getAppearance(isDarkMode)
        val backgroundImageState = ReaderPreference.getCustomBackgroundImageStateForAppearance(isDarkMode)
        val selectedHref = ReaderPreference.getBackgroundImageHrefForAppearance(isDarkMode)
        // A stored custom image with an href outranks any preset image href and selects the custom
        // card.
        val selectedBackgroundId = if (backgroundImageState.hasHref) {
            R.id.background_custom
        } else {
            backgroundIdForHref(selectedHref)
        }

        val baseColorByMode = backgroundColor.colorMode
        // Without a stored custom color, the theme's color is resolved against resources forced to
        // the chosen day/night mode. This value is used only when isCustom makes the source
        // CUSTOM.
        val currentColorValue = backgroundColor.customColor
            ?: ResourcesCompat.getColor(
                createThemedResources(isDarkMode),
                baseColorByMode.colorRes,
                null
            )
        val baseColorSource = if (backgroundColor.isCustom) {
            CustomBackgroundBaseColorSource.CUSTOM
        } else {
            colorSourceForMode(baseColorByMode)
        }
        // refreshPreview is false because this method refreshes the entrance itself at its end,
        // inside the same coroutine.
        applyBaseColorSource(
            customColorValue = currentColorValue,
            baseColorSource = baseColorSource,
            refreshPreview = false
        )
        binding.colorLayout.setCurrentSelected(colorIdForSource(baseColorSource), false)
        selectBackgroundId(selectedBackgroundId)
        updateCustomBackgroundImageEntrance()
    }

    private fun refreshCustomColorEntrance() {
        // Launched separately because the color lookup suspends and callers of this method are not
        // coroutines.
        lifecycleScope.launch {
            val customColor = customColorEntranceColor()
            applyCustomColorEntrance(customColor)
        }
    }

    private fun updateColorMode(readerTheme: ReaderTheme) {
        // Handles a user's choice of preset theme. It records the theme's name, re-applies the
        // preview while keeping the current background card, gives the host the resolved colors on
        // the online path, and finally dispatches the change.
        ReaderLogger.debug("SettingsMainFragment", "updateColorMode: 设置颜色模式 = $readerTheme")
        when (readerTheme) {
            is ReaderTheme.Light -> { colorModeName = "day"; ReaderLogger.debug("SettingsMainFragment", "updateColorMode: 设置为浅色模式") }
            is ReaderTheme.Dark -> { colorModeName = "night"; ReaderLogger.debug("SettingsMainFragment", "updateColorMode: 设置为深色模式") }
            is ReaderTheme.Yellow -> { colorModeName = "yellow"; ReaderLogger.debug("SettingsMainFragment", "updateColorMode: 设置为黄色主题") }
            is ReaderTheme.Green -> { colorModeName = "green"; ReaderLogger.debug("SettingsMainFragment", "updateColorMode: 设置为绿色主题") }
            is ReaderTheme.Blue -> { colorModeName = "blue"; ReaderLogger.debug("SettingsMainFragment", "updateColorMode: 设置为蓝色主题"); binding.colorLayout.setCurrentSelected(R.id.color_blue, false) }
        }
        val currentSelected = binding.backgroundLayout.getCurrentSelected()
        // -1 means nothing is selected and is treated as the plain color card.
        val selectedBackgroundId = if (currentSelected == -1) R.id.background_color else currentSelected
        // With the custom card selected, the entrance is reloaded by the launch below instead of
        // through applyColorMode, so either way it is refreshed once.
        val shouldRefreshCustomImage = selectedBackgroundId != R.id.background_custom
        applyColorMode(
            readerTheme = readerTheme,
            refreshCustomImage = shouldRefreshCustomImage
        )
        selectBackgroundId(selectedBackgroundId)
        if (!shouldRefreshCustomImage) {
            lifecycleScope.launch { updateCustomBackgroundImageEntrance() }
        }
        // Runs on the online path only, and is skipped when the custom background card is
        // selected. Colors are read from resources forced to the theme's own night flag, so a Dark
        // theme yields night colors whatever the current configuration is. They are passed as
        // header/footer text, background and body text colors, in that order.
        if (usesEditorPreferences() && shouldRefreshCustomImage) {
            val themedResources = createThemedResources(readerTheme.isNight)
            val textColor = ResourcesCompat.getColor(themedResources, readerTheme.headerFooterTextColorResId, null)
            val selectBgColor = ResourcesCompat.getColor(themedResources, readerTheme.colorRes, null)
            val fontColor = ResourcesCompat.getColor(themedResources, readerTheme.textColorRes, null)
            _onColorThemeResolved?.invoke(readerTheme, textColor, selectBgColor, fontColor)
        }
        // Dispatched last, after the host has already received any resolved colors.
        dispatchColorModeChange(readerTheme, selectedBackgroundId)
    }

    private fun refreshFontColorPreview() {
        // Both reads suspend, so the preview is updated in a coroutine once the stored values
        // arrive.
        lifecycleScope.launch {
            val isAutoColor = ReaderPreference.isFontColorAuto()
            val fontColor = ReaderPreference.getFontColor()
            applyFontColorPreview(isAutoColor, fontColor)
        }
    }

    private fun applyFontColorPreview(auto: Boolean, color: Int) {
        // Exactly one of the two previews is visible. A new oval drawable in the stored color is
        // built only for a fixed, non-auto color.
        binding.ivFontColorAutoPreview.visibility = if (auto) View.VISIBLE else View.GONE
        binding.viewFontColorPreview.visibility = if (!auto) View.VISIBLE else View.GONE
        if (!auto) {
            val circle = GradientDrawable()
            circle.shape = GradientDrawable.OVAL
            circle.setColor(color)
            binding.viewFontColorPreview.background = circle
        }
    }

    private fun applyThemeSelectionStrokes(isNight: Boolean) {
        // Sets the selected stroke of the color group, then the fills of the five preset cards,
        // all from themed resources.
        val strokeColor = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_setting_item_stroke_color,
            null
        )
        binding.colorLayout.setSelectedStrokeColor(strokeColor)
        applyColorButtonsTheme(isNight)
    }

    /**
     * Fills the preset cards and sets the white card's normal stroke. The custom card is styled
     * separately by applyCustomColorEntrance.
     */
    private fun applyColorButtonsTheme(isNight: Boolean) {
        val whiteBg = ResourcesCompat.getColor(
            getThemedResources(),
            com.solviria.app.core.R.color.core_color_F5F5FA,
            null
        )
        val yellowBg = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_color_btn_yellow,
            null
        )
        val greenBg = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_color_btn_green,
            null
        )
        val blueBg = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_color_btn_blue,
            null
        )
        val blackBg = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_color_btn_black,
            null
        )
        binding.colorWhite.setCardBackgroundColor(whiteBg)
        binding.colorYellow.setCardBackgroundColor(yellowBg)
        binding.colorGreen.setCardBackgroundColor(greenBg)
        binding.colorBlue.setCardBackgroundColor(blueBg)
        binding.colorBlack.setCardBackgroundColor(blackBg)

        val normalStrokeColor = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_white_stroke_color,
            null
        )
        binding.colorWhite.setNormalStrokeColor(normalStrokeColor)
    }

    private fun updateFontSizeUI(fontSize: Double) {
        ReaderLogger.debug("SettingsMainFragment", "updateFontSizeUI: 更新字体大小UI = $fontSize")
        updateFontSliderValue(fontSize)
    }

    /**
     * Shows a transparent card with the default picker icon when no custom image exists. The tint
     * is cleared so the drawable keeps its own colors.
     */
    private fun showDefaultCustomBackground() {
        binding.backgroundCustom.setCardBackgroundColor(Color.TRANSPARENT)
        binding.backgroundCustom.setNormalCardBackgroundColor(Color.TRANSPARENT)
        binding.ivBackgroundCustom.imageTintList = null
        binding.ivBackgroundCustom.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.ic_reader_bg_image_diy, null)
        )
    }

    /**
     * Resolves the stored href to a file and loads it with Coil into the custom card. The card
     * fill is made transparent and the tint cleared, so the image shows as it is.
     */
    private fun loadCustomBackground(backgroundImage: BackgroundImageState) {
        val file = CustomBackgroundImageProcessor.backgroundFile(
            requireContext(),
            backgroundImage.href
        )
        binding.backgroundCustom.setCardBackgroundColor(Color.TRANSPARENT)
        binding.backgroundCustom.setNormalCardBackgroundColor(Color.TRANSPARENT)
        binding.ivBackgroundCustom.imageTintList = null
        binding.ivBackgroundCustom.load(file)
    }

    private fun showCustomLineSpacing(lineSpacing: Double) {
        ReaderLogger.debug("SettingsMainFragment", "showCustomLineSpacing: 显示自定义行间距 = $lineSpacing")
        // Shows the value to one decimal and gives the fifth slot a matching accessibility
        // description. The slot is made selectable so updateLineSpacingUI can mark it as selected.
        binding.tvCustomLineSpacing.text = String.format("%.1f", lineSpacing)
        binding.lineSpacing5.contentDescription =
            getString(com.solviria.app.resource.R.string.str_a11y_reader_line_spacing_custom, lineSpacing)
        binding.tvCustomLineSpacing.visibility = View.VISIBLE
        binding.lineSpacing5Icon.visibility = View.GONE
        binding.lineSpacing5.setSelectable(true)
    }

    private fun hideCustomLineSpacing() {
        ReaderLogger.debug("SettingsMainFragment", "hideCustomLineSpacing: 隐藏自定义行间距")
        // Returns the fifth slot to its arrow icon, its generic accessibility description and its
        // non-selectable state.
        binding.tvCustomLineSpacing.visibility = View.GONE
        binding.lineSpacing5Icon.visibility = View.VISIBLE
        binding.lineSpacing5.contentDescription =
            getString(com.solviria.app.resource.R.string.str_a11y_reader_line_spacing_more)
        binding.lineSpacing5.setSelectable(false)
    }

    private fun refreshFontPreferences() {
        // Online path only. Without a stored font size, the scale is ReaderStyleConfig.textSize
        // divided by 16, so 20 gives 1.25. updateFontSizePreference uses the same factor of 16
        // when it reports sizes.
        val fontSize = ReaderPreference.getFontSize() ?: (ReaderStyleConfig.textSize / 16.0)
        currentFontSize = fontSize
        updateFontSizeUI(fontSize)
        // Converts the stored extra spacing to a one-decimal multiplier. For example 12 gives 12 *
        // 1.25 = 15, so 1.5, and 14 gives 17.5, rounded to 18, so 1.8. updateLineSpacingPreference
        // applies the inverse.
        val lineSpacing = (ReaderStyleConfig.lineSpacingExtra * 1.25).roundToInt() / 10.0
        updateLineSpacingUI(lineSpacing)
        setPageTurnSelection()
    }

    private fun applyEditorPreferences(preferenceEditor: Any?) {
        // On the online path the editor value is ignored and everything is re-read from stored
        // config.
        if (usesEditorPreferences()) {
            refreshFontPreferences()
            return
        }

        // Any editor that is not an EpubPreferencesEditor counts as paged mode, and font size and
        // spacing are then left untouched.
        val isScrollMode =
            preferenceEditor is EpubPreferencesEditor && preferenceEditor.scroll.value == true

        if (preferenceEditor is EpubPreferencesEditor) {
            val fontSize = preferenceEditor.fontSize.value
            // Rounded to one decimal, so 1.27 becomes 12.7, then 13, then 1.3. A null size counts
            // as 1.0.
            currentFontSize = ((fontSize ?: 1.0) * 10).roundToInt() / 10.0
            updateFontSizeUI(currentFontSize)
        }
        updatePageTurnModeUI(isScrollMode)

        if (preferenceEditor is EpubPreferencesEditor) {
            // A null line height is shown as 1.5. Any value outside the four presets is shown as
            // custom.
            val lineSpacing = preferenceEditor.lineHeight.value ?: 1.5
            updateLineSpacingUI(lineSpacing)
        }
    }

    private fun applyNightModeTheme(isNight: Boolean) {
        // Applies themed colors group by group. Every helper reads from getThemedResources, so
        // this must run while themedResources is set.
        applyLineSpacingTheme(isNight)
        applyThemeSelectionStrokes(isNight)
        applyItemStrokeColors()
        applyColorSelectorTheme(isNight)
    }

    private fun applyLineSpacingTheme(isNight: Boolean) {
        val themedResources = getThemedResources()

        val borderColor = ResourcesCompat.getColor(
            themedResources,
            R.color.reader_setting_item_stroke_color,
            null
        )
        val selectedBgColor = ResourcesCompat.getColor(
            themedResources,
            R.color.reader_color_setting_item_sel,
            null
        )
        val normalBgColor = ResourcesCompat.getColor(
            themedResources,
            R.color.reader_color_setting_item_nor,
            null
        )
        binding.lineSpacingLayout.setSelectedStrokeColor(borderColor)
        binding.lineSpacingLayout.setSelectedBgColor(selectedBgColor)
        binding.lineSpacingLayout.setNormalBgColor(normalBgColor)

        applyLineSpacingIcons(isNight)
    }

    private fun applyCustomColorIcon() {
        val resources = getThemedResources()
        binding.ivColorCustom.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.ic_reader_bg_color_diy, null)
        )
    }

    private fun applyLineSpacingIcons(isNight: Boolean) {
        // Reloads the spacing icons and the custom value's text color against the themed
        // resources.
        val resources = getThemedResources()
        val icon1 = ResourcesCompat.getDrawable(resources, R.drawable.ic_line_spacing_1, null)
        val icon2 = ResourcesCompat.getDrawable(resources, R.drawable.ic_line_spacing_2, null)
        val icon3 = ResourcesCompat.getDrawable(resources, R.drawable.ic_line_spacing_3, null)
        val icon4 = ResourcesCompat.getDrawable(resources, R.drawable.ic_line_spacing_4, null)
        val arrowIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_line_spacing_arrow_right, null)
        binding.lineSpacing1Icon.setImageDrawable(icon1)
        binding.lineSpacing2Icon.setImageDrawable(icon2)
        binding.lineSpacing3Icon.setImageDrawable(icon3)
        binding.lineSpacing4Icon.setImageDrawable(icon4)
        binding.lineSpacing5Icon.setImageDrawable(arrowIcon)
        binding.tvCustomLineSpacing.setTextColor(ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_text_1, null))
    }

    private fun updatePreferenceViews() {
        // Simulation and cover page turns are offered only on the online path. The Readium path's
        // listener handles only scroll and slide.
        val usesEditor = usesEditorPreferences()
        binding.pageTurnSimulation.visibility = if (usesEditor) View.VISIBLE else View.GONE
        binding.pageTurnCover.visibility = if (usesEditor) View.VISIBLE else View.GONE
    }

    private suspend fun updateCustomBackgroundImageEntrance() {
        // Prefers the current custom image state when it has an href, and otherwise the most
        // recently used image. With neither, the default placeholder is shown.
        val backgroundImage = ReaderPreference.getCustomBackgroundImageState().takeIf { it.hasHref }
            ?: ReaderPreference.getRecentCustomBackgroundImages().firstOrNull()
        if (backgroundImage == null) {
            showDefaultCustomBackground()
        } else {
            loadCustomBackground(backgroundImage)
        }
    }

    private fun setPageTurnMode(mode: String) {
        // Records the mode and reports it to the host, which carries out the actual change.
        this.pageTurnMode = mode
        _onPageTurnModeChanged?.invoke(mode)
    }

    private fun updateLineSpacingPreference(lineSpacing: Double) {
        // The online path converts the multiplier back to the stored integer: 1.5 gives 15 / 1.25
        // = 12, 1.4 gives 11.2 rounded to 11, and 1.8 gives 14.4 rounded to 14. Each of these maps
        // back to the same preset in refreshFontPreferences.
        if (usesEditorPreferences()) {
            _onLineSpacingChanged?.invoke((lineSpacing * 10 / 1.25).roundToInt())
            return
        }
        ReaderLogger.debug("SettingsMainFragment", "updateLineSpacingPreference: 设置行间距 = $lineSpacing")

        // Reads the editor's current snapshot instead of collecting the flow. With no view model,
        // or with a non-EPUB editor, the change is only logged.
        val editor = userPreferencesViewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            ReaderLogger.debug("SettingsMainFragment", "updateLineSpacingPreference: 行间距支持范围 = ${editor.lineHeight.supportedRange}")
            // The value is set on the editor first, and executeCommit then submits it through the
            // view model.
            editor.lineHeight.set(lineSpacing)
            executeCommit()
            ReaderLogger.debug("SettingsMainFragment", "updateLineSpacingPreference: 行间距设置完成")
        } else {
            ReaderLogger.debug("SettingsMainFragment", "updateLineSpacingPreference: 当前编辑器不支持行间距设置")
        }
    }

    private fun setPageTurnModePreference(isScrollMode: Boolean) {
        // The online path reports the mode by name and returns without touching pageTurnMode.
        if (usesEditorPreferences()) {
            _onPageTurnModeChanged?.invoke(if (isScrollMode) "scroll" else "slide")
            return
        }
        val modeName = if (isScrollMode) "滚动" else "翻页"
        ReaderLogger.debug("SettingsMainFragment", "updatePageTurnModePreference: 设置翻页模式 = $modeName")
        pageTurnMode = if (isScrollMode) "scroll" else "slide"

        val editor = userPreferencesViewModel?.editor?.value
        if (editor is EpubPreferencesEditor) {
            // Only reflowable EPUBs take the scroll toggle. For fixed layouts nothing is set on
            // the editor and nothing is committed.
            if (editor.layout == EpubLayout.REFLOWABLE) {
                editor.scroll.set(isScrollMode)
                executeCommit()
                ReaderLogger.debug("SettingsMainFragment", "updatePageTurnModePreference: Epub or TXT 翻页模式设置完成")
            } else {
                ReaderLogger.debug("SettingsMainFragment", "updatePageTurnModePreference: 固定布局不支持翻页模式切换")
            }
        } else {
            ReaderLogger.debug("SettingsMainFragment", "updatePageTurnModePreference: 当前编辑器不支持翻页模式设置")
        }
    }

    private fun updateFontSizePreference(fontSize: Int) {
        // Online path: sliderMapper turns the progress into a scale, and the host receives a
        // rounded pixel size of 16 times the scale, together with the scale itself. With the
        // mappers above, progress 29 gives 1.0 and 16, and progress 50 gives 1.84 and 29.
        if (usesEditorPreferences()) {
            val fontScale = sliderMapper.progressToValue(fontSize)
            _onFontSizeChanged?.invoke((16.0 * fontScale).roundToInt(), fontScale)
            return
        }
        ReaderLogger.debug("SettingsMainFragment", "updateFontSizePreference: 字体大小滑块值 = $fontSize")

        val editor = userPreferencesViewModel?.editor?.value
        when (editor) {
            is EpubPreferencesEditor -> {
                // Font size is set only for reflowable layouts. For fixed layouts the change is
                // logged and nothing is committed.
                if (editor.layout == EpubLayout.REFLOWABLE) {
                    ReaderLogger.debug("SettingsMainFragment", "updateFontSizePreference: 字体大小支持范围 = ${editor.fontSize.supportedRange}")
                    val calcFontSize = sliderMapper.progressToValue(fontSize)
                    ReaderLogger.debug("SettingsMainFragment", "updateFontSizePreference: 设置字体大小 = $calcFontSize")
                    editor.fontSize.set(calcFontSize)
                    executeCommit()
                    ReaderLogger.debug("SettingsMainFragment", "updateFontSizePreference: 字体大小设置完成")
                } else {
                    ReaderLogger.debug("SettingsMainFragment", "updateFontSizePreference: 固定布局不支持字体大小调整")
                }
            }

            else -> {
                ReaderLogger.debug("SettingsMainFragment", "updateFontSizePreference: 当前编辑器不支持字体大小调整")
            }
        }
    }

    private fun updateLineSpacingUI(lineSpacing: Double) {
        ReaderLogger.debug("SettingsMainFragment", "updateLineSpacingUI: 更新行间距UI = $lineSpacing")
        // Compares the stored spacing exactly with the four presets. Any other value switches the
        // fifth slot to its custom display and selects it. Exact Double comparison matches here
        // for values made by dividing an integer by 10.0, as refreshFontPreferences does.
        val selectedId = when (lineSpacing) {
            1.4 -> R.id.lineSpacing1
            1.5 -> R.id.lineSpacing2
            1.8 -> R.id.lineSpacing3
            2.0 -> R.id.lineSpacing4
            else -> {
                showCustomLineSpacing(lineSpacing)
                R.id.lineSpacing5
            }
        }
        binding.lineSpacingLayout.setCurrentSelected(selectedId, false)
        ReaderLogger.debug("SettingsMainFragment", "updateLineSpacingUI: 行间距选择更新完成，选中项 = $selectedId")
    }

    private fun updateFontSliderValue(fontSize: Double) {
        val usesEditor = usesEditorPreferences()

        if (usesEditor) {
            // The online path converts the scale to a slider position with sliderMapper directly.
            binding.fontSliderView.setCurrentValue(sliderMapper.valueToProgress(fontSize))
            return
        }
        val editor = userPreferencesViewModel?.editor?.value
        when (editor) {
            is EpubPreferencesEditor -> {
                // The supported range is only logged, and the slider position comes from
                // sliderMapper.
                val range = editor.fontSize.supportedRange
                val value = sliderMapper.valueToProgress(fontSize)
                ReaderLogger.debug("SettingsMainFragment", "updateFontSliderValue: 字体大小 = $fontSize, 滑块值 = $value, 范围 = $range")
                binding.fontSliderView.setCurrentValue(value)
            }

            else -> {
                // Fallback mapping when no editor range is available
                val value = ((fontSize - 0.6) * 88.88888888888889 + 24).toInt()
                // For a scale of 1.0 this computes 0.4 * 88.888… + 24 = 59.56, which toInt
                // truncates to 59 rather than rounding.
                binding.fontSliderView.setCurrentValue(value)
                ReaderLogger.debug("SettingsMainFragment", "updateFontSliderValue: 使用默认范围，字体大小 = $fontSize, 滑块值 = $value")
            }
        }
    }

    private fun executeCommit() {
        // Cancels a commit still in progress before starting a new one, so a run of quick changes
        // ends with a single commit of the latest editor state.
        commitJob?.cancel()
        commitJob = lifecycleScope.launch {
            userPreferencesViewModel?.commit()
            ReaderLogger.debug("SettingsMainFragment", "executeCommit: commit 操作完成")
        }
    }

    private fun applyItemStrokeColors() {
        // Sets the stroke colors of the background group, then rebuilds the preview so its fill
        // colors also come from the themed resources.
        val selectedStrokeColor = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_setting_item_stroke_color,
            null
        )
        val normalStrokeColor = ResourcesCompat.getColor(
            getThemedResources(),
            R.color.reader_white_stroke_color,
            null
        )

        binding.backgroundLayout.setSelectedStrokeColor(selectedStrokeColor)
        binding.backgroundColor.setNormalStrokeColor(normalStrokeColor)

        reapplyBackgroundPreview()
    }

    private fun updatePageTurnModeUI(isScrollMode: Boolean) {
        ReaderLogger.debug("SettingsMainFragment", "updatePageTurnModeUI: 更新翻页模式UI = ${if (isScrollMode) "滚动" else "翻页"}")
        // Readium path: the scroll flag selects either the scroll card or the slide card.
        pageTurnMode = if (isScrollMode) "scroll" else "slide"

        if (isScrollMode) {
            binding.pageTurnLayout.setCurrentSelected(R.id.page_turn_scroll, false)
        } else {
            binding.pageTurnLayout.setCurrentSelected(R.id.page_turn_around, false)
        }
        ReaderLogger.debug("SettingsMainFragment", "updatePageTurnModeUI: 翻页模式UI更新完成")
    }

    // Resources of the pending day/night configuration, if a switch is being applied
    private fun getThemedResources(): Resources {
        return themedResources ?: resources
    }

    private fun createThemedResources(isNight: Boolean): Resources {
        val context = requireContext()
        // Copies the current configuration and replaces only the night bits of uiMode, keeping the
        // other mode bits. Resources from the new context then resolve night-qualified values
        // exactly when isNight is true.
        val config = Configuration(resources.configuration)
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                (if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        return context.createConfigurationContext(config).resources
    }

    override fun onNightModeChanged(isNight: Boolean) {
        ReaderLogger.debug("SettingsMainFragment", "onDayNightModeChange: 日夜模式切换，isNight = $isNight")
        // Skipped while the fragment is detached or has no view, because binding and
        // requireContext need both.
        if (isAdded && view != null && context != null) {
            // From here until the reset at the end, every getThemedResources call resolves against
            // the requested mode, including those made inside applyNightModeTheme.
            themedResources = createThemedResources(isNight)
            val seekBarColor = ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_font_seek_progress, null)
            val seekBarBgColor = ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_font_seek_background, null)
            val thumbColor = ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_font_seek_thumb, null)
            val leftTextColor = ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_font_slide_text, null)
            val rightTextColor = ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_font_slide_text, null)
            val thumbTextColor = ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_font_slide_value, null)
            binding.fontSliderView.setLeftTextColor(leftTextColor)
            binding.fontSliderView.setRightTextColor(rightTextColor)
            binding.fontSliderView.setThumbTextColor(thumbTextColor)
            binding.fontSliderView.setProgressColor(seekBarColor)
            binding.fontSliderView.setThumbColor(thumbColor)
            binding.fontSliderView.setTrackColor(seekBarBgColor)
            // All text colors below are read from the same themed resources as the slider colors
            // above.
            val reader_color_text_1 = ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_text_1, null)
            val reader_color_font_slide_text =
                ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_font_slide_text, null)
            binding.tvFont.setTextColor(reader_color_text_1)
            binding.tvLabelFont.setTextColor(reader_color_font_slide_text)
            binding.tvLabelFontSize.setTextColor(reader_color_font_slide_text)
            binding.tvLabelLineSpacing.setTextColor(reader_color_font_slide_text)
            binding.tvLabelColor.setTextColor(reader_color_font_slide_text)
            binding.tvLabelBackground.setTextColor(reader_color_font_slide_text)
            binding.tvLabelPageTurn.setTextColor(reader_color_font_slide_text)
            binding.tvPageTurnScroll.setTextColor(reader_color_font_slide_text)
            binding.tvPageTurnAround.setTextColor(reader_color_font_slide_text)
            binding.tvPageTurnSimulation.setTextColor(reader_color_font_slide_text)
            binding.tvPageTurnCover.setTextColor(reader_color_font_slide_text)
            binding.tvLabelGesture.setTextColor(reader_color_font_slide_text)
            val reader_color_dialog_txt_color =
                ResourcesCompat.getColor(getThemedResources(), R.color.reader_color_dialog_txt_color, null)
            binding.tvMoreSettings.setTextColor(reader_color_dialog_txt_color)

            applyNightModeTheme(isNight)

            val drawable = ResourcesCompat.getDrawable(getThemedResources(), R.drawable.ic_arrow_right, null)
            binding.ivArrowFont.setImageDrawable(drawable)
            binding.ivArrowGesture.setImageDrawable(drawable)
            refreshFontColorPreview()
            applyScrollIcons(isNight)
            applyCustomColorIcon()

            // Cleared so that later color lookups use the fragment's current resources again.
            themedResources = null
            ReaderLogger.debug("SettingsMainFragment", "onDayNightModeChange: 资源设置完成")
        }
    }

}
