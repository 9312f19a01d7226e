package app.ui.state4

import app.download.DownloadAddState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailViewModel

/**
 * The download-and-add button of the third-party detail page: whether it shows, and which step of
 * download and add it displays.
 */
data class ThirdPartyDownloadAddBtnUiState(
    val show: Boolean = false,
    val thirdPartyDownloadAddState: DownloadAddState = DownloadAddState.IdleState,
)

/**
 * The button shows once a link was picked. After a download the added book decides the step:
 * converting, failed to convert, or ready to read.
 */
fun ThirdPartyBookDetailViewModel.DownloadAddFlowData.toThirdPartyDownloadAddBtnUiState(): ThirdPartyDownloadAddBtnUiState {
    val addedBook = book
    val downloadState = when (val current = state) {
        null, ThirdPartyBookDownloadState.Idle, ThirdPartyBookDownloadState.Canceled -> DownloadAddState.IdleState
        is ThirdPartyBookDownloadState.Downloading -> DownloadAddState.DownloadingState
        is ThirdPartyBookDownloadState.DownloadFailed -> DownloadAddState.DownloadFailedState
        is ThirdPartyBookDownloadState.DownloadSuccess -> when {
            addedBook == null -> DownloadAddState.DownloadSuccessState(current.filePath)
            addedBook.isBookConvertFailed() -> DownloadAddState.AddedConvertFailedState
            addedBook.isBookWaitingForConvert() -> DownloadAddState.AddedConvertingState
            else -> DownloadAddState.AddedReadImmediatelyState
        }
    }
    return ThirdPartyDownloadAddBtnUiState(show = key != null, thirdPartyDownloadAddState = downloadState)
}
