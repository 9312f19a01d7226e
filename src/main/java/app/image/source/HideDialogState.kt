package app.image.source

/**
 * 无弹窗状态
 */
data class HideDialogState(
    val dialogId: String = "common_dialog",
) : DialogState(dialogId)
