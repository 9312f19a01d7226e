/*
 * Edits the reader's font color through a default-color switch, a hue slider and a lightness
 * slider, plus a row of up to six recently used colors. Slider colors are rebuilt from the current
 * hue and lightness at a fixed saturation of 0.34, while a color taken from preferences or the
 * recent row is kept exactly in currentSelectedColor. Every preview goes through
 * dispatchColorPreview, which marks a preview as pending, and confirm or clearPreviewPending later
 * reverts that preview through onDismiss. Applying moves the color to the front of the recent list
 * and reports it through onApply. The recent row is rebuilt whenever the state changes, and the
 * rebuild waits until the row has a positive width.
 */
package com.solviria.app.reader.widget

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.widget.SelectableView
import com.solviria.app.reader.R
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.widget.ColorGradientSliderView.Mode
import app.reader.databinding.FontColorBinding
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import kotlin.math.roundToInt

/**
 * 字体颜色设置态
 * 负责默认色开关、最近使用颜色选择、色相/明度调节，以及颜色预览与应用。
 */
class FontColorFragment : Fragment(), NightModeListener {

    // ==================== 视图与常量 ====================
    private lateinit var binding: FontColorBinding

    // ==================== 监听 ====================
    /** 应用选中颜色 */
    private var onApply: ((
        isUseDefaultColor: Boolean,
        selectedColor: Int
    ) -> Unit)? = null

    /** 实时预览颜色 */
    private var onPreview: ((Int) -> Unit)? = null

    /** 预览结束，恢复到上次已确认状态 */
    private var onDismiss: (() -> Unit)? = null

    /** 预览结束，并将当前预览状态确认为新的已确认状态 */
    private var onConfirm: (() -> Unit)? = null

    /** 默认色开关打开时触发 */
    private var onSwitchOn: (() -> Unit)? = null

    // ==================== 状态 ====================
    /** 最近使用列表中 SelectableView 的动态 view id -> 代表颜色 */
    private val viewIdToColor = mutableMapOf<Int, Int>()

    /** 当前色相（0-360） */
    private var currentHue = 120

    /** 当前明度百分比（12-100） */
    private var currentLightness = 16

    /** 当前选中颜色 */
    private var currentSelectedColor: Int? = null

    /** 最近使用颜色列表（最多 6 项，index 0 为最新） */
    private var recentFontColors: List<Int> = emptyList()

    /** 是否使用默认字体颜色 */
    private var isUseDefaultColor = true

    /** 是否存在未提交 `onDismiss/onConfirm` 的预览改动。 */
    private var isPreviewPending = false

    /** 是否已注册等待布局宽度的监听，避免重复注册。 */
    private var isAttachingLayoutListener = false

    /** 程序化更新开关时忽略一次 `CheckedChange`，避免误触发默认色切换逻辑。 */
    private var isSuppressSwitchCallback = false

    // ==================== 生命周期 ====================
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FontColorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are bound before the preference load. The load then sets the switch through
        // setSwitchCheckedSilently, so the new switch listener does not treat the loaded value as
        // a user toggle.
        bindViews()
        loadFontColorPreference()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // Fragment 已被移除或视图已销毁，无需处理
        if (!isAdded) return
        // These resources come from a copy of the configuration with only the night bits forced.
        // Colors and drawables therefore resolve to the day or night variant that was asked for,
        // whatever the system setting is.
        val localizedResource = getLocalizedResources(isNight)
        binding.tvTitle.setTextColor(
            ResourcesCompat.getColor(localizedResource, R.color.reader_color_text_1, null)
        )
        binding.ivBack.setImageDrawable(
            ResourcesCompat.getDrawable(
                localizedResource,
                R.drawable.reader_drawable_back,
                null
            )
        )
        // 其它字体颜色统一跟随当前环境
        val textColor = ResourcesCompat.getColor(
            localizedResource,
            R.color.reader_color_font_slide_text,
            null
        )
        binding.tvAutoLabel.setTextColor(textColor)
        binding.tvColorLabel.setTextColor(textColor)
        binding.tvLightnessLabel.setTextColor(textColor)
        binding.tvRecentLabel.setTextColor(textColor)

        // 切换开关 Drawable
        binding.switchAuto.thumbDrawable = ResourcesCompat.getDrawable(
            localizedResource,
            R.drawable.custom_switch_thumb,
            null
        )
        binding.switchAuto.trackDrawable = ResourcesCompat.getDrawable(
            localizedResource,
            R.drawable.custom_switch_track,
            null
        )
        // This makes the newly assigned thumb and track drawables pick up the switch's current
        // checked state.
        binding.switchAuto.refreshDrawableState()
        // 最近使用颜色区域样式
        binding.rvRecentColors.setSelectedStrokeColor(
            ResourcesCompat.getColor(localizedResource, R.color.reader_setting_item_stroke_color, null)
        )

        ReaderLogger.debug(TAG, "onDayNightModeChange: isNight=$isNight")
    }

    // ==================== 布局 ====================
    /** 根据当前默认色开关状态更新字体颜色卡片整体可用态。 */
    private fun updateEnableState() {
        // Dimming does not disable touch. Moving a slider or picking a recent color calls
        // disableDefaultFontColor, which turns the switch off and restores an alpha of 1.
        val alpha = if (isUseDefaultColor) {
            0.38f
        } else {
            1f
        }
        // 默认色开启时降低透明度，表示当前使用系统默认字体颜色
        binding.colorControlContent.alpha = alpha
        binding.tvRecentLabel.alpha = alpha
        binding.rvRecentColors.alpha = alpha
    }

    /**
     * 将目标颜色同步到内部 HSL 状态、取色条与最近使用颜色行，然后可选择性触发预览回调。
     *
     * @param color 目标颜色
     * @param dispatchPreview 是否触发预览回调，默认为 `true`
     * @param syncRecentColorsRow 是否同步最近使用颜色行的选中状态，默认为 `true`
     * @param forceSync 是否强制同步状态，默认为 `false`
     */
    private fun applyFontColorState(
        color: Int,
        dispatchPreview: Boolean = true,
        syncRecentColorsRow: Boolean = true,
        forceSync: Boolean = false
    ) {
        // The exact color is stored before the early return, because a preference or recent color
        // can have a saturation other than the fixed 0.34. Rebuilding it from hue and lightness
        // alone would then change it.
        currentSelectedColor = color
        // 从颜色解析出 HSL，只取色相和明度供内部 UI 使用；饱和度由取色条固定为 34%。
        val colorHsl = FloatArray(3)
        ColorUtils.colorToHSL(color, colorHsl)
        val hue = colorHsl[0].roundToInt()
        // The lightness fraction becomes a percent clamped to the slider range. For example, HSL
        // lightness 0.05 becomes 5 and is coerced to 12, and 0.563 becomes 56. A hue of 359.6
        // rounds to 360.
        val lightness = (colorHsl[2] * 100).roundToInt().coerceIn(12, 100)
        // 相同色相与明度无需重建 UI，只回调预览
        if (!forceSync && hue == currentHue && lightness == currentLightness) {
            if (dispatchPreview) {
                dispatchColorPreview(color)
            }
            return
        }
        currentHue = hue
        currentLightness = lightness
        // 切换颜色时重建渐变色条，明度条始终基于当前色相
        binding.hueSlider.apply {
            setProgressValue(ColorGradientSliderView.hueToFraction(currentHue))
        }
        binding.lightnessSlider.apply {
            // The lightness gradient depends on the hue, so it is reset to the new hue before its
            // progress is set.
            setModeAndHue(Mode.Lightness, currentHue.toFloat())
            setProgressValue(ColorGradientSliderView.lightnessToFraction(currentLightness))
        }

        // The load passes false here because it calls rebuildRecentColorRow right afterward, and
        // that rebuild selects the item again.
        if (syncRecentColorsRow) {
            // 根据颜色同步最近使用颜色区域的选中状态，保证 UI 与状态同步
            syncSelectedRecentColor(color)
        }
        if (dispatchPreview) {
            dispatchColorPreview(color)
        }
    }

    /** 以当前 HSL 状态生成的颜色触发预览 */
    private fun previewCurrentColor() {
        // This previews the color made from hue and lightness, not currentSelectedColor. The
        // slider handlers clear currentSelectedColor before calling it.
        dispatchColorPreview(currentSelectedColor())
    }

    /** 根据当前选中状态更新最近使用颜色区域中的高亮外圈 */
    private fun syncSelectedRecentColorUi(selectedViewId: Int) {
        val borderWidth = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_2_5)
        val selectedRadius = resources.getDimension(com.solviria.app.core.R.dimen.dp_21)
        // The selected card is inset by borderWidth on every side, which exposes the white
        // SelectableView behind it as a ring. Its corner radius is reduced by the same amount so
        // the inner curve follows the outer one, and the result never drops below 0.
        val unselectedRadius = (selectedRadius - borderWidth).coerceAtLeast(0f)
        // 逐个更新子 View 的高亮边框与圆角
        for (index in 0 until binding.rvRecentColors.childCount) {
            // Children that are not a SelectableView wrapping a MaterialCardView are skipped, not
            // treated as errors.
            val selectableView = binding.rvRecentColors.getChildAt(index) as? SelectableView ?: continue
            val colorView = selectableView.getChildAt(0) as? MaterialCardView ?: continue
            val isSelected = selectableView.id == selectedViewId
            val cardMargin = if (isSelected) borderWidth else 0
            // This cast relies on createCardBtn having given the card FrameLayout.LayoutParams.
            colorView.layoutParams = (colorView.layoutParams as FrameLayout.LayoutParams).apply {
                setMargins(cardMargin, cardMargin, cardMargin, cardMargin)
            }
            colorView.radius = if (isSelected) unselectedRadius else selectedRadius
        }
    }

    /** 等待最近使用颜色行完成布局（宽度大于 0）后再重建颜色项 */
    private fun awaitRecentColorLayout() {
        // Several rebuilds can happen before the first layout, and this flag keeps them to one
        // pending listener.
        if (isAttachingLayoutListener) return
        isAttachingLayoutListener = true
        binding.rvRecentColors.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Passes with zero width are ignored and the listener stays attached. The first
                // pass with a positive width removes it, resets the flag so a later rebuild can
                // wait again, and rebuilds the row.
                if (right - left <= 0) return
                binding.rvRecentColors.removeOnLayoutChangeListener(this)
                isAttachingLayoutListener = false
                rebuildRecentColorRow()
            }
        })
    }

    /** 提交当前颜色：未使用默认色时写入最近使用列表，然后通知上层 */
    private fun applyOptionState() {
        // After a slider move currentSelectedColor is null, so the color is rebuilt from hue and
        // lightness.
        val color = currentSelectedColor ?: currentSelectedColor()
        // 更新最近使用列表，并刷新 UI 高亮状态
        if (!isUseDefaultColor) {
            // Move-to-front with a cap of six. For example, applying C to [A,B,C,D,E,F] gives
            // [C,A,B,D,E,F], and applying a new G gives [G,A,B,C,D,E], dropping F. With the
            // default color on, the list is left unchanged.
            recentFontColors = recentFontColors
                .filterNot { it == color }
                .let { listOf(color) + it }
                .take(6)
            currentSelectedColor = color
            rebuildRecentColorRow()
        }
        // The flag is cleared before onApply so a later confirm does not fire onDismiss and revert
        // the color that was just applied.
        isPreviewPending = false
        // 通过回调将选中结果通知给上层
        onApply?.invoke(
            isUseDefaultColor,
            color
        )
    }

    /** 读取默认色开关、选中颜色与最近使用颜色列表，然后更新 UI */
    private fun loadFontColorPreference() {
        lifecycleScope.launch {
            isUseDefaultColor = ReaderPreference.isFontColorAuto()
            val selectedColor = ReaderPreference.getFontColor()
            recentFontColors = ReaderPreference.getRecentFontColors()
            currentSelectedColor = recentFontColors.find { it == selectedColor }
            // The silent set keeps the loaded value from reaching onDefaultColorSwitchChanged,
            // which would call onSwitchOn or a preview and mark a preview as pending.
            setSwitchCheckedSilently(isUseDefaultColor)
            updateEnableState()
            // dispatchPreview is false so that loading alone never marks a preview as pending.
            applyFontColorState(selectedColor, dispatchPreview = false, syncRecentColorsRow = false, forceSync = true)
            rebuildRecentColorRow()
        }
    }

    private fun setSwitchCheckedSilently(checked: Boolean) {
        // The flag only covers callbacks delivered synchronously during the isChecked assignment,
        // which CompoundButton does when the checked state changes.
        isSuppressSwitchCallback = true
        binding.switchAuto.isChecked = checked
        isSuppressSwitchCallback = false
    }

    /** 绑定交互监听，并初始化开关 Drawable */
    private fun bindViews() {
        binding.llBack.throttleClick { onBackClicked() }
        // 默认颜色开关使用自定义 thumb/track drawable 渲染
        binding.switchAuto.thumbDrawable = ResourcesCompat.getDrawable(
            binding.switchAuto.resources,
            R.drawable.custom_switch_thumb,
            null
        )
        binding.switchAuto.trackDrawable = ResourcesCompat.getDrawable(
            binding.switchAuto.resources,
            R.drawable.custom_switch_track,
            null
        )
        // 点击默认颜色开关：切换是否使用默认颜色
        binding.switchAuto.setOnCheckedChangeListener { _, isChecked ->
            onDefaultColorSwitchChanged(isChecked)
        }
        // 最近使用颜色选中：更新当前颜色并关闭默认色
        binding.rvRecentColors.setOnSelectChangeListener { _, selectedViewId ->
            onRecentColorSelected(selectedViewId)
        }
        // 色相滑块
        binding.hueSlider.apply {
            setModeAndHue(Mode.Hue)
            setOnProgressChangedListener { onHueProgressChanged(it) }
        }
        // 明度滑块
        binding.lightnessSlider.apply {
            setOnProgressChangedListener { onAlphaProgressChanged(it) }
        }
        // 应用按钮：提交当前颜色
        binding.btnApplyColor.throttleClick { onApplyClicked() }
    }

    /** 返回上一级字体设置列表。 */
    private fun onBackClicked() {
        // Leaving through the back row follows the same path as a confirm from outside.
        confirm()
    }

    /** 默认颜色开关：开时强制默认色，关时恢复当前内部颜色预览。 */
    private fun onDefaultColorSwitchChanged(isChecked: Boolean) {
        if (isSuppressSwitchCallback) return
        isUseDefaultColor = isChecked
        updateEnableState()
        // A preview is marked as pending in both branches, so leaving without applying fires
        // onDismiss even when only onSwitchOn ran.
        isPreviewPending = true
        if (isUseDefaultColor) {
            onSwitchOn?.invoke()
        } else {
            // Switching off restores the exact stored color if there is one. Otherwise it previews
            // the color made from hue and lightness.
            dispatchColorPreview(currentSelectedColor ?: currentSelectedColor())
        }
    }

    /** 最近使用颜色：选中后同步内部颜色与手动选中高亮。 */
    private fun onRecentColorSelected(newViewId: Int) {
        // The highlight is updated before the lookup, so it follows the tapped view even when its
        // id has no color.
        syncSelectedRecentColorUi(newViewId)
        val selectedColor = viewIdToColor[newViewId] ?: return
        disableDefaultFontColor()
        applyFontColorState(selectedColor)
    }

    /** 色相滑块：更新色相并重建最近使用区域。 */
    private fun onHueProgressChanged(progress: Float) {
        // The default color is turned off before the unchanged-hue check, so even a touch that
        // leaves the hue the same switches the default off.
        disableDefaultFontColor()
        // The progress fraction maps to degrees. For example, 0.5 gives 180, and the value is
        // clamped to 0..360.
        val hue = (progress * 360f).roundToInt().coerceIn(0, 360f.roundToInt())
        if (hue == currentHue) return
        currentHue = hue
        // Clearing the exact color makes previews and apply use the color made from hue and
        // lightness. The rebuild then highlights a recent item only if it equals that color.
        currentSelectedColor = null
        binding.lightnessSlider.setModeAndHue(Mode.Lightness, currentHue.toFloat())
        rebuildRecentColorRow()
        previewCurrentColor()
    }

    /** 明度滑块：更新明度并重建最近使用区域。 */
    private fun onAlphaProgressChanged(progress: Float) {
        disableDefaultFontColor()
        // The fraction maps linearly onto 12..100 percent. For example, 0 gives 12, 0.5 gives 56
        // and 1 gives 100.
        val lightness = (12 + progress * 88).roundToInt().coerceIn(12, 100)
        if (lightness == currentLightness) return
        currentLightness = lightness
        currentSelectedColor = null
        rebuildRecentColorRow()
        previewCurrentColor()
    }

    /** 应用按钮：提交当前颜色选择。 */
    private fun onApplyClicked() {
        applyOptionState()
    }

    /** 根据颜色行宽度计算最近使用颜色项宽度（6 项，5 个间距） */
    private fun computeRecentColorWidth(): Int {
        // Five gaps are taken from the row width and the rest is split six ways. For example, a
        // width of 600 px with gaps of 20 px leaves 500, giving items of 83 px. The dp_1 floor
        // keeps items from reaching zero width.
        val totalSpacing = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10) * 5
        return ((binding.rvRecentColors.width - totalSpacing).coerceAtLeast(0) / 6)
            .coerceAtLeast(resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_1))
    }

    /** 从 HSL 当前状态生成最终颜色 */
    private fun currentSelectedColor(): Int {
        // Hue is passed in degrees and lightness as a fraction. For example, 56 percent becomes
        // 0.56, and saturation is always FIXED_EDITABLE_SATURATION.
        return ColorGradientSliderView.hslToColor(
            currentHue,
            FIXED_EDITABLE_SATURATION,
            currentLightness / 100f,
        )
    }

    /** 触发实时预览回调，向上层传递当前选中颜色 */
    private fun dispatchColorPreview(color: Int) {
        // Every preview marks a pending change, so the next confirm or clearPreviewPending calls
        // onDismiss.
        isPreviewPending = true
        onPreview?.invoke(color)
    }

    /** 创建颜色内容视图 */
    private fun createRecentColorItem(
        selectedColor: Int,
        itemWidth: Int,
        position: Int
    ): SelectableView {
        // 外层选区视图，负责手动选中状态和高亮外圈
        return SelectableView(requireContext()).apply {
            // The generated id is the key into viewIdToColor and identifies the item to
            // rvRecentColors when it is selected.
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            // position is 1-based and is read out to accessibility services.
            contentDescription = getString(com.solviria.app.resource.R.string.str_a11y_recent_color, position)
            // This white background shows as the selection ring when syncSelectedRecentColorUi
            // insets the inner card.
            setCardBackgroundColor(Color.WHITE)
            // 内部圆角卡片，真正承载颜色色块
            addView(createCardBtn(context).apply {
                setCardBackgroundColor(selectedColor)
            })
        }
    }

    /** 创建圆角颜色卡片 */
    private fun createCardBtn(context: android.content.Context): MaterialCardView {
        return MaterialCardView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            cardElevation = DEFAULT_COLOR_CARD_ELEVATION
            strokeWidth = DEFAULT_COLOR_CARD_STROKE_WIDTH
            radius = resources.getDimension(com.solviria.app.core.R.dimen.dp_21)
            // Because the card is not clickable or focusable, it does not consume touches, and
            // taps reach the SelectableView around it.
            isClickable = false
            isFocusable = false
        }
    }

    /** 重建最近使用颜色区域，根据当前状态重新生成所有颜色项视图 */
    private fun rebuildRecentColorRow() {
        // The selected color is read before the views and the id map are cleared.
        val selectedColor = currentSelectedColor ?: currentSelectedColor()
        // 清空所有颜色项及其动态ID映射，准备根据最新状态重建
        viewIdToColor.clear()
        // Every rebuild discards all item views and their ids, so the keys in viewIdToColor always
        // match the current children.
        binding.rvRecentColors.removeAllViews()
        val hasRecentColors = recentFontColors.isNotEmpty()
        binding.tvRecentLabel.visibility = if (hasRecentColors) View.VISIBLE else View.GONE
        binding.rvRecentColors.visibility = if (hasRecentColors) View.VISIBLE else View.GONE
        if (!hasRecentColors) {
            return
        }
        // Before the first layout the width is 0. The row is left empty and rebuilt once
        // awaitRecentColorLayout sees a positive width.
        if (binding.rvRecentColors.width <= 0) {
            awaitRecentColorLayout()
            return
        }
        // 根据当前最近使用颜色列表创建对应的颜色视图项
        for ((index, color) in recentFontColors.withIndex()) {
            val colorView = createRecentColorItem(
                color,
                computeRecentColorWidth(),
                index + 1
            )
            viewIdToColor[colorView.id] = color
            binding.rvRecentColors.addView(colorView)
        }
        // This runs after all the items exist, so a color from the list can be mapped to its new
        // view id.
        syncSelectedRecentColor(selectedColor)
    }

    /** 根据指定颜色同步最近使用颜色区域的手动选中状态 */
    private fun syncSelectedRecentColor(selectedColor: Int) {
        // 根据颜色找到对应的颜色项视图ID，如果找不到则使用 `View.NO_ID`
        val selectedViewId = viewIdToColor.entries.find { it.value == selectedColor }?.key ?: View.NO_ID
        // When no item holds the color, View.NO_ID is used. No generated id equals it, so no item
        // gets highlighted.
        binding.rvRecentColors.setCurrentSelected(selectedViewId, false)
        syncSelectedRecentColorUi(selectedViewId)
    }

    /** 选择具体颜色时禁用默认颜色开关，使后续颜色接管当前选择。 */
    private fun disableDefaultFontColor() {
        // When the default is already off this returns early, so a slider drag does not reset the
        // switch on every progress change.
        if (!isUseDefaultColor) return
        isUseDefaultColor = false
        setSwitchCheckedSilently(false)
        updateEnableState()
    }

    /** 统一处理未确认预览，触发 onDismiss 回调并清除待处理标志 */
    private fun dismissPendingPreview() {
        if (!isPreviewPending) return
        // The flag is cleared before the callback, so a nested confirm or clearPreviewPending
        // inside onDismiss does not call it a second time.
        isPreviewPending = false
        onDismiss?.invoke()
    }

    /**
     * 外部触发退出时调用。
     * 若当前存在未提交预览，先触发 `onDismiss`，然后触发 `onConfirm`。
     */
    fun confirm() {
        // Any unconfirmed preview is reverted first, then onConfirm runs on the restored state;
        // without one, the panel goes back to the settings sheet's main page.
        dismissPendingPreview()
        // If onConfirm is null, the safe call yields null and the Elvis branch pops the back
        // stack. A registered callback returns Unit, so no pop happens.
        onConfirm?.invoke() ?: parentFragmentManager.popBackStack()
    }

    /**
     * 重置本页未确认的预览状态；存在未提交预览时触发 `onDismiss`。
     */
    fun clearPreviewPending() {
        // This lets the host revert an unapplied preview without confirming. It does nothing when
        // no preview is pending.
        dismissPendingPreview()
    }

    // ==================== 状态暴露 ====================
    /**
     * 注册默认颜色开关打开监听器。
     *
     * @param listener 监听器
     */
    fun setOnSwitchOn(listener: (() -> Unit)?) {
        // Each setter replaces the previous listener, and passing null removes it. Callbacks are
        // invoked with safe calls, so an unset one is skipped.
        onSwitchOn = listener
    }


    /**
     * 注册实时预览监听器。
     *
     * @param listener 监听器
     */
    fun setOnPreview(listener: ((color: Int) -> Unit)?) {
        onPreview = listener
    }

    /**
     * 注册应用监听器。
     *
     * @param listener 监听器
     */
    fun setOnApply(
        listener: ((
            isUseDefaultColor: Boolean,
            selectedColor: Int
        ) -> Unit)?
    ) {
        onApply = listener
    }

    /**
     * 注册 `onDismiss` 监听器。
     * 仅对未确认的预览发出通知，对已确认的状态不会进行触发。
     */
    fun setOnDismiss(listener: (() -> Unit)?) {
        // This listener is called only from dismissPendingPreview, which runs only when a preview
        // is pending.
        onDismiss = listener
    }

    /** 注册 `onConfirm` 监听器，标识当前预览状态已确认。 */
    fun setOnConfirm(listener: (() -> Unit)?) {
        onConfirm = listener
    }

    // ==================== 配置与常量 ====================
    /** 生成指定日/夜间模式下的 Resources */
    private fun getLocalizedResources(
        isNight: Boolean
    ): Resources {
        val localizedContext = requireContext()
        val localizedResources = Configuration(resources.configuration).apply {
            // The night bits are cleared and then set to YES or NO, and the other uiMode bits are
            // kept.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or if (isNight) {
                Configuration.UI_MODE_NIGHT_YES
            } else {
                Configuration.UI_MODE_NIGHT_NO
            }
        }
        // Each call creates a new configuration context, so every night-mode change resolves its
        // resources again.
        return localizedContext.createConfigurationContext(localizedResources).resources
    }

    companion object {
        /** 类日志标签，用于日志输出中标识来源 */
        private const val TAG = "FontColorFragment"

        /** HSL 取色模式下固定饱和度。 */
        private const val FIXED_EDITABLE_SATURATION = 0.34f

        /** 默认颜色卡片阴影高度 */
        private const val DEFAULT_COLOR_CARD_ELEVATION = 0f

        /** 默认颜色卡片描边宽度（像素，0 表示无描边） */
        private const val DEFAULT_COLOR_CARD_STROKE_WIDTH = 0

        /**
         * No arguments are passed. The fragment reads its state from ReaderPreference when its
         * view is created.
         */
        fun newInstance(): FontColorFragment {
            return FontColorFragment()
        }
    }
}
