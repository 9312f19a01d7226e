package app.image.source

/**
 * 无弹窗状态
 */
data class HideDialogUiState(
    val dialogId: String = "common_dialog",
) : DialogState(dialogId)
