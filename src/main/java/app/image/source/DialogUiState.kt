package app.image.source

import androidx.lifecycle.MutableLiveData

/**
 * 对话框 UI 状态密封类，定义不同类型对话框的配置
 *
 * 支持信息展示、编辑输入等不同类型的对话框
 * 每个子类都包含创建对应对话框所需的所有参数
 *
 * @property dialogId 对话框唯一标识符
 * @property bgColor 对话框背景颜色
 * @property title 对话框标题文本样式
 * @property positiveBtnUiState 正向按钮 UI 状态
 * @property negativeBtnUiState 中间/取消按钮 UI 状态（可空）
 * @property cancelOnTouchOutside 是否允许点击外部取消
 * @property onDismiss 对话框关闭时回调
 */
sealed class DialogUiState(
    open val dialogId: String = "common_dialog",
    open val bgColor: ColorSpec? = null,
    open val title: TextStyle? = null,
    open val positiveBtnUiState: ButtonState,
    open val negativeBtnUiState: ButtonState? = null,
    open val cancelOnTouchOutside: Boolean = false,
    open val onDismiss: (() -> Unit)? = null,
) : DialogState(dialogId) {
    /**
     * 显示对话框状态
     *
     * 用于展示信息类对话框，如确认对话框、通知对话框等
     *
     * @property dialogId 对话框唯一标识符，此处用于标识显示对话框
     * @property bgColor 对话框背景颜色
     * @property title 对话框标题文本样式
     * @property description 对话框描述文本样式
     * @property positiveBtnUiState 确认按钮 UI 状态
     * @property negativeBtnUiState 取消按钮 UI 状态（可空）
     * @property cancelOnTouchOutside 是否允许点击外部取消
     * @property onDismiss 对话框关闭时回调
     * @property positiveButtonCountdownSeconds 确认按钮倒计时秒数
     */
    data class ShowDialogUiState(
        override val dialogId: String = "common_dialog",
        override val bgColor: ColorSpec? = null,
        override val title: TextStyle? = null,
        val description: TextStyle? = null,
        override val positiveBtnUiState: ButtonState,
        override val negativeBtnUiState: ButtonState? = null,
        override val cancelOnTouchOutside: Boolean = false,
        override val onDismiss: (() -> Unit)? = null,
        val positiveButtonCountdownSeconds: Int = 0
    ) :
        DialogUiState(
            dialogId = dialogId,
            bgColor = bgColor,
            title = title,
            positiveBtnUiState = positiveBtnUiState,
            negativeBtnUiState = negativeBtnUiState,
            cancelOnTouchOutside = cancelOnTouchOutside,
            onDismiss = onDismiss,
        )

    /**
     * 编辑对话框状态
     *
     * 用于展示编辑输入类对话框，如文本编辑、输入验证等
     *
     * @property dialogId 对话框唯一标识符，此处用于标识编辑对话框
     * @property bgColor 对话框背景颜色
     * @property title 对话框标题文本样式
     * @property defaultEditText 输入框默认文本（可空）
     * @property hint 输入框提示文本（可空）
     * @property inputType 输入框类型（可空）
     * @property allowWhitespaceOnly 是否允许全空白字符（默认：false）
     * @property inputTextHandle 输入文本提供者，用于获取输入文本
     * @property positiveBtnUiState 确认按钮 UI 状态
     * @property negativeBtnUiState 取消按钮 UI 状态（可空）
     * @property cancelOnTouchOutside 是否允许点击外部取消（默认：true）
     * @property onDismiss 对话框关闭时回调
     * @property charLimit 字符数限制（可空）
     * @property dismissAfterClickPositiveBtn 点击确认按钮后是否自动关闭对话框（默认：true）
     * @property warningStringLiveData 警告信息 LiveData（可空）
     */
    data class ShowEditDialogUiState(
        override val dialogId: String = "common_dialog",
        override val bgColor: ColorSpec? = null,
        override val title: TextStyle? = null,
        val defaultEditText: TextSpec? = null,
        val hint: TextSpec? = null,
        val inputType: Int? = null,
        val allowWhitespaceOnly: Boolean = false,
        val inputTextHandle: TextSupplier = TextSupplier(),
        override val positiveBtnUiState: ButtonState,
        override val negativeBtnUiState: ButtonState? = null,
        override val cancelOnTouchOutside: Boolean = true,
        override val onDismiss: (() -> Unit)? = null,
        val charLimit: Int? = null,
        val dismissAfterClickPositiveBtn: Boolean = true,
        val warningStringLiveData: MutableLiveData<String>? = null
    ) : DialogUiState(
        dialogId = dialogId,
        bgColor = bgColor,
        title = title,
        positiveBtnUiState = positiveBtnUiState,
        negativeBtnUiState = negativeBtnUiState,
        cancelOnTouchOutside = cancelOnTouchOutside,
        onDismiss = onDismiss
    )
}
