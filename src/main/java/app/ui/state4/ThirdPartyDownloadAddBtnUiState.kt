package app.ui.state4

import app.download.DownloadState2
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailViewModel

/**
 * The download-and-add button of the third-party detail page: whether it shows, and which step of
 * download and add it displays.
 */
data class ThirdPartyDownloadAddBtnUiState(
    val show: Boolean = false,
    val thirdPartyDownloadAddState: DownloadState2 = DownloadState2.IdleState,
)

/**
 * The button shows once a link was picked. After a download the added book decides the step:
 * converting, failed to convert, or ready to read.
 */
fun ThirdPartyBookDetailViewModel.DownloadAddFlowData.toThirdPartyDownloadAddBtnUiState(): ThirdPartyDownloadAddBtnUiState {
    val addedBook = book
    val downloadState = when (val current = state) {
        null, ThirdPartyBookDownloadState.Idle, ThirdPartyBookDownloadState.Canceled -> DownloadState2.IdleState
        is ThirdPartyBookDownloadState.Downloading -> DownloadState2.DownloadingState
        is ThirdPartyBookDownloadState.DownloadFailed -> DownloadState2.DownloadFailedState
        is ThirdPartyBookDownloadState.DownloadSuccess -> when {
            addedBook == null -> DownloadState2.DownloadSuccessState(current.filePath)
            addedBook.isBookConvertFailed() -> DownloadState2.AddedConvertFailedState
            addedBook.isBookWaitingForConvert() -> DownloadState2.AddedConvertingState
            else -> DownloadState2.AddedReadImmediatelyState
        }
    }
    return ThirdPartyDownloadAddBtnUiState(show = key != null, thirdPartyDownloadAddState = downloadState)
}
