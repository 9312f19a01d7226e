/*
 * Models the states of a download-and-add flow as a sealed hierarchy. Data-free states are
 * singleton objects, and only the success state is a data class, carrying the file path.
 */
package app.download

// 文件状态
sealed class DownloadAddState {
    /**
     * Declaring this final stops the data class from generating its own toString, so every state
     * prints this label. The when is exhaustive over the sealed subtypes, so a new state without a
     * branch fails to compile.
     */
    final override fun toString(): String {
        return when (this) {
            is IdleState                -> "Idle（初始状态）"
            is DownloadingState         -> "Downloading（下载中）"
            is DownloadSuccessState     -> "DownloadSuccess（下载成功）：$filePath"
            is DownloadFailedState      -> "DownloadFailed（下载失败）"
            is AddedConvertingState     -> "AddedConverting（已添加，书籍重新排版中）"
            is AddedReadImmediatelyState-> "AddedReadImmediately（已添加，立即阅读）"
            is AddedConvertFailedState  -> "AddedConvertFailed（重新排版失败）"
        }
    }

    // 初始状态
    object IdleState                : DownloadAddState()

    // 下载中
    object DownloadingState         : DownloadAddState()

    // 下载成功
    data class DownloadSuccessState(val filePath: String) : DownloadAddState()

    // 下载失败
    object DownloadFailedState      : DownloadAddState()

    // 已添加，书籍重新排版中
    object AddedConvertingState     : DownloadAddState()

    // 已添加，立即阅读
    object AddedReadImmediatelyState: DownloadAddState()

    // 重新排版失败
    object AddedConvertFailedState  : DownloadAddState()
}
