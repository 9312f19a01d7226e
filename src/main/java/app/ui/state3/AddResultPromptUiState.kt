package app.ui.state3

import app.image.source.TextSpec

/**
 * 添加结果提示弹窗的 UI 状态
 *
 * @property dialogTag 弹窗标记
 * @property show 是否显示弹窗
 * @property success 是否成功
 * @property iconResId 结果图标资源
 * @property promptText 提示文字
 */
data class AddResultPromptUiState(
    val dialogTag: String = "AddResultPrompt",
    val show: Boolean,
    val success: Boolean = false,
    val iconResId: Int = 0,
    val promptText: TextSpec? = null
)
