package app.image.source

import androidx.annotation.DrawableRes

/**
 * 对话框按钮 UI 状态
 *
 * 封装对话框按钮的视觉样式和行为配置
 *
 * @property isEnabled 按钮是否可用（默认：true）
 * @property isGray 是否为灰色按钮（默认：false）
 * @property text 按钮文本内容
 * @property textColor 按钮文本颜色
 * @property isLoading 是否处于加载状态（默认：false）
 * @property iconResId 按钮图标资源 ID（可空）
 * @property onClick 按钮点击时的回调函数（可空）
 */
open class ButtonUiState(
    val isEnabled: Boolean = true,
    val isGray: Boolean = false,
    val text: TextSpec = TextSpec.FromString(""),
    val textColor: ColorSpec = ColorSpec.textWhite,
    val isLoading: Boolean = false,
    @DrawableRes
    val iconResId: Int? = null,
    val onClick: (() -> Unit)? = null,
)
