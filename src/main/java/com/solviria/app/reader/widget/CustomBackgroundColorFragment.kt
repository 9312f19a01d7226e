/*
 * Lets the reader pick a custom background color with hue and lightness sliders or from a row of
 * up to six recent colors. It previews each change through callbacks and saves the color on
 * request. At startup, loadPreference reads the saved recent colors and applyColor moves the
 * sliders to match. After that, each slider move updates hue or lightness, clears selectedColor,
 * rebuilds the row and sends a preview. previewPending records an unsaved preview, so that confirm
 * or cancel fires onCancel exactly once. The row is built only after it has a real width, using a
 * one-shot layout listener, and onNightModeChanged recolors the labels from resources built for
 * the requested mode.
 */
package com.solviria.app.reader.widget

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.widget.SelectableView
import com.solviria.app.reader.preference.ReaderPreference
import app.reader.databinding.BaseCustomBackgroundColorBinding
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import com.solviria.app.core.utils.NightModeHelper
import kotlin.math.roundToInt

class CustomBackgroundColorFragment : Fragment(), NightModeListener {

    companion object {
        fun create(): CustomBackgroundColorFragment = CustomBackgroundColorFragment()
    }

    /**
     * These are host callbacks. If onConfirm is null, confirm pops the back stack instead.
     */
    var onConfirm: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onPreviewChange: ((Int) -> Unit)? = null
    var onColorSelected: ((Int) -> Unit)? = null

    private lateinit var binding: BaseCustomBackgroundColorBinding

    private var selectedColor: Int? = null
    /**
     * This is true from the moment a preview is sent until a save or clearPendingPreview. It
     * decides whether onCancel must fire.
     */
    private var previewPending: Boolean = false
    /**
     * This maps each generated cell view id to its color. It is cleared and refilled on every
     * rebuildRecentColors.
     */
    private val viewColorMap = mutableMapOf<Int, Int>()
    /**
     * hue is in degrees, from 0 to 360. lightness is a percentage, from 12 to 100.
     */
    private var hue = 120
    private var lightness = 16
    private var recentColors = emptyList<Int>()

    /**
     * This stops observeLayout from adding a second listener while one is still waiting.
     */
    private var awaitingLayout = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BaseCustomBackgroundColorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindListeners()
        loadPreference()
    }

    /**
     * Resetting the flag before invoking onCancel means repeated confirm or cancel calls fire it
     * at most once per preview.
     */
    private fun clearPendingPreview() {
        if (!previewPending) return
        previewPending = false
        onCancel?.invoke()
    }

    private fun bindListeners() {
        binding.llBack.throttleClick { onBackClick(it) }
        binding.rvRecentColors.setOnSelectChangeListener { selectedPosition, selectedId ->
            onRecentColorSelected(selectedPosition, selectedId)
        }
        binding.hueSlider.setModeAndHue(ColorGradientSliderView.Mode.Hue)
        binding.hueSlider.setOnProgressChangedListener {
            onHueChanged(it.toFloat())
        }
        binding.lightnessSlider.setOnProgressChangedListener {
            onLightnessChanged(it.toFloat())
        }
        binding.btnSaveColor.throttleClick { onSaveClick(it) }
    }

    private fun onBackClick(view: View) {
        confirm()
    }

    private fun onRecentColorSelected(selectedPosition: Int, selectedId: Int) {
        val color = viewColorMap[selectedId] ?: return
        applyColor(color, shouldPreview = true, shouldRefreshList = true, forceUpdate = false)
    }

    fun confirm() {
        clearPendingPreview()
        // A non-null onConfirm returns Unit, so the Elvis branch runs only when the callback is
        // null.
        onConfirm?.invoke() ?: parentFragmentManager.popBackStack()
    }

    /**
     * Unlike confirm, cancel only settles the preview and does not pop the back stack.
     */
    fun cancel() {
        clearPendingPreview()
    }

    private fun onHueChanged(fraction: Float) {
        // For example, a fraction of 0.5 gives 180, and the result is clamped to 0..360.
        val newHue = (fraction * 360f).roundToInt().coerceIn(0, 360f.roundToInt()) // 0-360
        // An unchanged value returns early, so no rebuild or preview is repeated.
        if (newHue == hue) return
        hue = newHue
        // With no explicit selection, rebuildRecentColors targets the color computed from the
        // sliders.
        selectedColor = null
        // The lightness gradient is redrawn so that it follows the new hue.
        binding.lightnessSlider.setModeAndHue(ColorGradientSliderView.Mode.Lightness, hue.toFloat())
        rebuildRecentColors()
        previewCurrentColor()
    }

    private fun loadPreference() {
        lifecycleScope.launch {
            recentColors = ReaderPreference.getRecentCustomBackgroundColors()
            // Fallback background color when no recent colors are saved
            val initialColor = recentColors.firstOrNull() ?: -1647122
            // This leaves selectedColor null when there are no recent colors.
            selectedColor = recentColors.firstOrNull()
            // forceUpdate pushes the values to the sliders even if they equal the field defaults.
            applyColor(initialColor, shouldPreview = true, shouldRefreshList = false, forceUpdate = true)
            rebuildRecentColors()
        }
    }

    private fun onLightnessChanged(fraction: Float) {
        // The slider range maps onto lightness 12..100. A fraction of 0 gives 12, 0.5 gives 56 and
        // 1 gives 100.
        val newLightness = (12 + fraction * 88).roundToInt().coerceIn(12, 100)
        if (newLightness == lightness) return
        lightness = newLightness
        selectedColor = null
        rebuildRecentColors()
        previewCurrentColor()
    }

    private fun onSaveClick(view: View) {
        saveCurrentColor()
    }

    private fun notifyPreview(color: Int) {
        previewPending = true
        onPreviewChange?.invoke(color)
    }

    private fun previewCurrentColor() {
        notifyPreview(getCurrentColor())
    }

    /**
     * Six cells share the row with five gaps. For example, a 660 px row with a 30 px gap gives
     * (660 − 150) / 6 = 85 px. A negative remainder becomes 0, and the result is never less than
     * the dp_1 size.
     */
    private fun computeRecentViewWidth(): Int = (
        (binding.rvRecentColors.width - resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10) * 5)
            .coerceAtLeast(0) / 6
        ).coerceAtLeast(resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_1))

    private fun isNightMode(): Boolean = NightModeHelper.isSystemDarkMode(requireContext())

    private fun createNightResources(isNight: Boolean): Resources {
        val context = requireContext()
        val nightResources = Configuration(resources.configuration).apply {
            // Only the night bits of uiMode are replaced, and every other uiMode bit is kept.
            uiMode = isNight.nightUiMode or (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        }
        return context.createConfigurationContext(nightResources).resources
    }

    private inline val Boolean.nightUiMode: Int
        get() {
            return if (this) {
                Configuration.UI_MODE_NIGHT_YES
            } else {
                Configuration.UI_MODE_NIGHT_NO
            }
        }

    private fun saveCurrentColor() {
        val color = getCurrentColor()
        // The night mode is read before the coroutine starts, so the save records the mode at the
        // moment of the click.
        val preferenceNightMode = isNightMode()
        lifecycleScope.launch {
            ReaderPreference.saveCustomBackgroundColor(color, preferenceNightMode)
            // The saved color moves to the front without duplicates, capped at six. For example,
            // saving B into [A, B, C] gives [B, A, C].
            recentColors = (listOf(color) + recentColors.filterNot { it == color }).take(6)
            selectedColor = color
            rebuildRecentColors()
            // Clearing the flag here keeps a later confirm or cancel from firing onCancel after
            // the color was saved.
            previewPending = false
            onColorSelected?.invoke(color)
            ToastUtils.showShort(com.solviria.app.resource.R.string.str_reader_color_applied)
        }
    }

    /**
     * If no cell holds the color, for example a color picked on the sliders, nothing is selected.
     */
    private fun selectRecentColor(color: Int) {
        val selectedViewId = viewColorMap.entries
            .firstOrNull { it.value == color }
            ?.key
            ?: return
        binding.rvRecentColors.setCurrentSelected(selectedViewId, false)
    }

    private fun rebuildRecentColors() {
        // The target is chosen before the views and map are cleared.
        val targetColor = selectedColor ?: getCurrentColor()
        viewColorMap.clear()
        binding.rvRecentColors.removeAllViews()
        val isListEmpty = recentColors.isEmpty()
        binding.tvRecentLabel.isVisible = !isListEmpty
        binding.rvRecentColors.isVisible = !isListEmpty
        if (isListEmpty) return
        // Before the first layout the width is 0, so the build waits for observeLayout to call
        // back.
        if (binding.rvRecentColors.width <= 0) {
            observeLayout()
            return
        }

        recentColors.forEachIndexed { index, color ->
            val view = createRecentColorView(color, computeRecentViewWidth(), index + 1)
            viewColorMap[view.id] = color
            binding.rvRecentColors.addView(view)
        }

        selectRecentColor(targetColor)
    }

    private fun applyColor(
        color: Int,
        shouldPreview: Boolean,
        shouldRefreshList: Boolean,
        forceUpdate: Boolean
    ) {
        // selectedColor is set even when the early return below is taken.
        selectedColor = color
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        val newHue = hsl[0].roundToInt() // 0-360
        // Saturation from the HSL result is discarded, because the sliders hold only hue and
        // lightness. Lightness is clamped to the slider's 12..100 range.
        val newLightness = (hsl[2] * 100).roundToInt().coerceIn(12, 100)

        // When hue and lightness already match, the sliders are left as they are and the row
        // selection is not updated, even if shouldRefreshList is true.
        if (!forceUpdate && newHue == hue && newLightness == lightness) {
            if (shouldPreview) {
                notifyPreview(color)
            }
            return
        }

        hue = newHue
        lightness = newLightness
        // The hue slider and the lightness gradient's hue are set before the lightness progress.
        binding.hueSlider.setProgressValue(ColorGradientSliderView.hueToFraction(hue))
        binding.lightnessSlider.setModeAndHue(ColorGradientSliderView.Mode.Lightness, hue.toFloat())
        binding.lightnessSlider.setProgressValue(ColorGradientSliderView.lightnessToFraction(lightness))
        if (shouldRefreshList) {
            selectRecentColor(color)
        }
        if (shouldPreview) {
            notifyPreview(color)
        }
    }

    /**
     * The cell width comes from the caller. Its height fills the row.
     */
    private fun createRecentColorView(color: Int, sizePx: Int, index: Int): SelectableView {
        val context = requireContext()
        return SelectableView(context).apply {
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(
                sizePx,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            contentDescription = getString(com.solviria.app.resource.R.string.str_a11y_recent_color, index)
            setCardBackgroundColor(color)
        }
    }

    private fun observeLayout() {
        if (awaitingLayout) return
        awaitingLayout = true
        binding.rvRecentColors.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Layouts with zero width are ignored, and the listener stays attached.
                if (right - left <= 0) return
                // The listener is removed before the rebuild, so it runs once per observeLayout
                // call.
                binding.rvRecentColors.removeOnLayoutChangeListener(this)
                awaitingLayout = false
                rebuildRecentColors()
            }
        })
    }

    private fun getCurrentColor(): Int {
        // Saturation is fixed at 0.34, and lightness is converted from a percentage to 0..1.
        return ColorGradientSliderView.hslToColor(hue, 0.34f, lightness / 100f)
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // When the fragment is not added, requireContext inside createNightResources would throw.
        if (!isAdded) return
        // These resources follow the isNight argument, not the fragment's current configuration.
        val nightResources = createNightResources(isNight)
        binding.tvTitle.setTextColor(
            ResourcesCompat.getColor(
                nightResources,
                com.solviria.app.reader.R.color.reader_color_text_1,
                null
            )
        )
        binding.ivBack.setImageDrawable(
            ResourcesCompat.getDrawable(
                nightResources,
                com.solviria.app.reader.R.drawable.reader_drawable_back,
                null
            )
        )
        binding.tvColorLabel.setTextColor(
            ResourcesCompat.getColor(
                nightResources,
                com.solviria.app.reader.R.color.reader_color_font_slide_text,
                null
            )
        )
        binding.tvLightnessLabel.setTextColor(
            ResourcesCompat.getColor(
                nightResources,
                com.solviria.app.reader.R.color.reader_color_font_slide_text,
                null
            )
        )
        binding.tvRecentLabel.setTextColor(
            ResourcesCompat.getColor(
                nightResources,
                com.solviria.app.reader.R.color.reader_color_font_slide_text,
                null
            )
        )
        // This is the stroke color drawn around the selected recent-color cell.
        binding.rvRecentColors.setSelectedStrokeColor(
            ResourcesCompat.getColor(
                nightResources,
                com.solviria.app.reader.R.color.reader_setting_item_stroke_color,
                null
            )
        )
        ReaderLogger.debug(
            "CustomBackgroundColorFragment",
            "onDayNightModeChange: isNight=$isNight"
        )
    }
}
