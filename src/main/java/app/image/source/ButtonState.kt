/*
 * Describes a button's look and behavior: a background tint and optional pressed color, plus the
 * enabled, gray, text, text color, loading, icon and click values it forwards to ButtonUiState's
 * constructor. Shared presets live in the companion. Callers get variants by calling copy on a
 * preset, which builds a new ButtonState and leaves the preset itself untouched.
 */
package app.image.source

import com.solviria.app.core.R

/**
 * 按钮样式配置
 */
class ButtonState(
    /**
     * 背景色配置
     */
    val backgroundTint: ColorSpec,

    /**
     * 点击时背景色配置
     */
    val rippleColor: ColorSpec? = null,

    /**
     * 是否可用
     */
    isEnabled: Boolean = true,

    /**
     * 是否显示灰色遮罩
     */
    isGray: Boolean = false,

    /**
     * 按钮文字
     */
    text: TextSpec = TextSpec.FromString(""),

    /**
     * 文字颜色
     */
    textColor: ColorSpec = ColorSpec.textWhite,

    /**
     * 是否显示加载状态
     */
    isLoading: Boolean = false,

    /**
     * 图标资源ID（可选）
     */
    iconResId: Int? = null,

    /**
     * 点击事件回调
     */
    onClick: (() -> Unit)? = null
) : ButtonUiState(
    isEnabled = isEnabled,
    isGray = isGray,
    text = text,
    textColor = textColor,
    isLoading = isLoading,
    iconResId = iconResId,
    onClick = onClick
) {
    /**
     * 复制当前按钮样式，可替换部分属性
     */
    fun copy(
        backgroundTint: ColorSpec = this.backgroundTint,
        rippleColor: ColorSpec? = this.rippleColor,
        isEnabled: Boolean = this.isEnabled,
        isGray: Boolean = this.isGray,
        text: TextSpec = this.text,
        textColor: ColorSpec = this.textColor,
        isLoading: Boolean = this.isLoading,
        iconResId: Int? = this.iconResId,
        onClick: (() -> Unit)? = this.onClick
    ): ButtonState {
        // Arguments are passed in constructor order, and each defaults to this instance's value.
        // For example, copy(isLoading = true) keeps the tint, ripple, text and click handler and
        // changes only the loading flag.
        return ButtonState(backgroundTint, rippleColor, isEnabled, isGray, text, textColor, isLoading, iconResId, onClick)
    }

  /**
   * Each preset here is a single shared instance. Apart from colors, each one takes the
   * constructor defaults: enabled, not gray, FromString text, not loading, no icon and no click
   * handler.
   */
  companion object {

    /**
     * These hold only resource references; the actual color is looked up later, when
     * ColorSpec.resolve receives a Context.
     */
    private val primaryBgNormal = ColorSpec.FromResource(R.color.core_color_primary_btn_bg_normal)
    private val primaryBgPressed = ColorSpec.FromResource(R.color.core_color_primary_btn_bg_pressed)

    private val secondaryBgNormal = ColorSpec.FromResource(R.color.core_color_secondary_btn_bg_normal)
    private val secondaryBgPressed = ColorSpec.FromResource(R.color.core_color_secondary_btn_bg_pressed)

    private val warningBgNormal = ColorSpec.FromResource(R.color.core_color_warning_btn_bg_normal)
    private val warningBgPressed = ColorSpec.FromResource(R.color.core_color_warning_btn_bg_pressed)


    // dark
    private val darkBgNormal = ColorSpec.FromResource(R.color.core_color_131316)
    /**
     * This uses the same resource as darkBgNormal, so the dark preset's pressed color equals its
     * background.
     */
    private val darkBgPressed = ColorSpec.FromResource(R.color.core_color_131316)

    private val negativeBg = ColorSpec.FromResource(R.color.core_color_dialog_negative_btn_bg)

    val primary = ButtonState(
        backgroundTint = primaryBgNormal,
        rippleColor = primaryBgPressed,
        textColor = ColorSpec.textWhite
    )

    val warning = ButtonState(
        backgroundTint = warningBgNormal,
        rippleColor = warningBgPressed,
        textColor = ColorSpec.textWhite
    )
    /**
     * Only secondary and negative use text1 for their text; primary, warning and dark use
     * textWhite.
     */
    val secondary = ButtonState(
        backgroundTint = secondaryBgNormal,
        rippleColor = secondaryBgPressed,
        textColor = ColorSpec.text1
    )

    val dark = ButtonState(
        backgroundTint = darkBgNormal,
        rippleColor = darkBgPressed,
        textColor = ColorSpec.textWhite
    )
    /**
     * This reuses secondaryBgPressed as its pressed color, so negative shares secondary's ripple.
     */
    val negative = ButtonState(
        backgroundTint = negativeBg,
        rippleColor = secondaryBgPressed,
        textColor = ColorSpec.text1
    )
  }
}
