package app.image.source

/**
 * - dialogId: 弹窗标识
 */
abstract class DialogState(
    private val dialogId: String = "common_dialog",
)
