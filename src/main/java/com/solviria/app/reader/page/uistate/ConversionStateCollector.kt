/*
 * Turns each ConversionUiState emitted by a conversion flow into updates on the
 * ReaderTopMenuStateManager's state flows, so the top menu, upload bar, AI layout bar and error
 * bar follow the upload, convert and download stages. The collector keeps no state of its own.
 * Every update reads the manager's current flow value and writes back a copy with only the changed
 * fields. The book's origin type decides which progress text appears and which finish tip or error
 * text is used. uri and openConfig are kept only to pass back to the manager for retry, close and
 * tip calls.
 */
package com.solviria.app.reader.page.uistate

import android.net.Uri
import androidx.core.content.ContextCompat
import app.log.ReaderLogger
import app.model.ReaderBookFileType
import book.transfer.ConversionStage
import book.transfer.ConversionUiState
import book.transfer.TransferError
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.manager.conversion.model.PdfConversionProcessingStatus
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.resource.R
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collector is built for one book with a fixed origin type, open config and uri, so every
 * callback it creates, such as the upload retry, restarts or closes that same book.
 */
internal class ConversionStateCollector(
    private val manager: ReaderTopMenuStateManager,
    private val originType: ReaderBookFileType,
    private val openConfig: OpenConfig,
    private val uri: Uri
) : FlowCollector<ConversionUiState> {
    /**
     * Each value is handled in full before the next one, because emit suspends until
     * handleConversionState returns.
     */
    override suspend fun emit(value: ConversionUiState) {
        handleConversionState(value)
    }

    /**
     * One branch runs per stage, and the is-checks smart-cast stage so each branch can read its
     * own fields such as progress, status or error. Every in-progress stage sets
     * convertEbookUiState.isLoading to true. Only Error (for retryable or final failures) and
     * Success set it back to false.
     */
    private suspend fun handleConversionState(conversionUiState: ConversionUiState) {
        ReaderLogger.debug(
            "ReaderTopMenuStateManager",
            "observeConversionState: conversionUiState=$conversionUiState"
        )
        // A state with shouldShowConversionUi false is dropped whatever its stage, as is Idle,
        // leaving all flows as they were.
        if (!conversionUiState.shouldShowConversionUi || conversionUiState.stage is ConversionStage.Idle) {
            //do nothing
        } else if (conversionUiState.stage is ConversionStage.Uploading) {
            manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = true)
            )
            // The upload bar shows the stage's progress and message as given, with no scaling or
            // check here.
            manager.uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Uploading(
                conversionUiState.stage.progress,
                conversionUiState.stage.message
            )
        } else if (conversionUiState.stage is ConversionStage.UploadSuccess) {
            manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = true)
            )
            // The upload bar switches to Success, and the origin type decides which bar shows the
            // next wait.
            manager.uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Success
            when (originType) {
                ReaderBookFileType.Txt -> {
                    manager.aiLayoutProcessBarUiStateFlow.value =
                        manager.aiLayoutProcessBarUiStateFlow.value.copy(
                            message = ContextCompat.getString(manager.context, R.string.str_preparing_ai_layout),
                            isVisible = true
                        )
                }

                ReaderBookFileType.Pdf -> {
                    // A PDF starts in WaitingParse with null current and total; the
                    // PdfConversionProcessing branch later passes real counts from the stage.
                    manager.updatePdfProcessStatus(PdfConversionProcessingStatus.WaitingParse, null, null)
                }

                else -> {}
            }
        } else if (conversionUiState.stage is ConversionStage.Converting) {
            manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = true)
            )
            // An error bar that is still visible is hidden once conversion progress arrives, so it
            // does not show beside the progress text.
            manager.errorBarUiStateFlow.value = manager.errorBarUiStateFlow.value.copy(
                isVisible = false
            )
            // Only TXT books show progress text here; other types get no bar update in this stage.
            when (originType) {
                ReaderBookFileType.Txt -> {
                    // The progress value is passed to String.format on the resource text, so a
                    // stage with progress 42 yields that text with 42 in its placeholder.
                    manager.aiLayoutProcessBarUiStateFlow.value =
                        manager.aiLayoutProcessBarUiStateFlow.value.copy(
                            message = ContextCompat.getString(manager.context, R.string.str_processing_ai_layout)
                                .format(conversionUiState.stage.progress),
                            isVisible = true
                        )
                }

                else -> {}
            }
        } else if (conversionUiState.stage is ConversionStage.PdfConversionProcessing) {
            manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = true)
            )
            manager.errorBarUiStateFlow.value = manager.errorBarUiStateFlow.value.copy(
                isVisible = false
            )
            // PDF progress comes through this stage instead of Converting. The stage's status is
            // forwarded with its current and total counts unchanged.
            manager.updatePdfProcessStatus(
                conversionUiState.stage.status,
                conversionUiState.stage.current,
                conversionUiState.stage.total
            )
        } else if (conversionUiState.stage is ConversionStage.Downloading) {
            manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = true)
            )
            // Only PDF books show download progress; for TXT the AI layout bar keeps its last
            // converting text.
            when (originType) {
                ReaderBookFileType.Pdf -> {
                    manager.aiLayoutProcessBarUiStateFlow.value =
                        manager.aiLayoutProcessBarUiStateFlow.value.copy(
                            message = ContextCompat.getString(manager.context, R.string.str_pdf_convert_downloading)
                                .format(conversionUiState.stage.progress), isVisible = true
                        )
                }

                else -> {}
            }
        } else if (conversionUiState.stage is ConversionStage.Error) {
            // Errors lead to four outcomes: ignored, an upload retry bar, a retryable error bar,
            // or a final error bar with no retry.
            when (conversionUiState.stage.error) {
                // These three errors change no flow here, so isLoading and every bar stay as the
                // previous stage left them.
                TransferError.FileTooLarge,
                TransferError.NetworkUnavailable,
                TransferError.NoSeat -> {
                    //IGNORED
                }

                is TransferError.UploadFailed -> {
                    manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                        convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = false)
                    )
                    // The retry lambda calls startConversion with this collector's originType, uri
                    // and openConfig. Close calls onCloseUploadErrorBar with the same uri and
                    // config.
                    manager.uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Error(
                        onRetry = {
                            manager.startConversion(originType, uri, openConfig)
                        },
                        onClose = {
                            manager.onCloseUploadErrorBar(uri, openConfig)
                        }
                    )
                }

                is TransferError.RequestConversionFailed,
                is TransferError.ConversionError.CommonFailed,
                is TransferError.DownloadFailed,
                is TransferError.UnSupportFileType,
                is TransferError.Unknown -> {
                    // Only TXT gets the AI layout failure text; PDF and every other type get the
                    // generic convert failure text.
                    val errorText =
                        when (originType) {
                            ReaderBookFileType.Txt -> {
                                ContextCompat.getString(manager.context, R.string.str_ai_layout_failed)
                            }

                            else -> {
                                ContextCompat.getString(manager.context, R.string.str_convert_failed)
                            }
                        }
                    manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                        convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = false)
                    )
                    manager.aiLayoutProcessBarUiStateFlow.value =
                        manager.aiLayoutProcessBarUiStateFlow.value.copy(isVisible = false)
                    // canTryAgain is true here, unlike the ForbidFailed and IllegalFailed
                    // branches, which pass false.
                    manager.showErrorBar(
                        errorMsg = errorText,
                        canTryAgain = true,
                        openConfig,
                        uri,
                        originType
                    )
                }

                is TransferError.ConversionError.ForbidFailed -> {
                    // For TXT the convert entry is also hidden through isVisible false; other
                    // types keep it visible and only stop loading.
                    val errorText = when (originType) {
                        ReaderBookFileType.Txt -> {
                            manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                                convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState
                                    .copy(
                                        isLoading = false,
                                        isVisible = false
                                    )
                            )
                            ContextCompat.getString(manager.context, R.string.str_ai_layout_failed)
                        }

                        else -> {
                            manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                                convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = false)
                            )
                            ContextCompat.getString(manager.context, R.string.str_convert_failed)
                        }
                    }
                    manager.aiLayoutProcessBarUiStateFlow.value =
                        manager.aiLayoutProcessBarUiStateFlow.value.copy(isVisible = false)
                    manager.showErrorBar(
                        errorMsg = errorText,
                        canTryAgain = false,
                        openConfig,
                        uri,
                        originType
                    )
                }


                is TransferError.ConversionError.IllegalFailed -> {
                    // The illegal text is used for every origin type, not only TXT, and the
                    // convert entry is hidden for all of them.
                    val errorText = ContextCompat.getString(manager.context, R.string.str_ai_layout_illegal)
                    manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                        convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState
                            .copy(
                                isLoading = false,
                                isVisible = false
                            )
                    )
                    manager.aiLayoutProcessBarUiStateFlow.value =
                        manager.aiLayoutProcessBarUiStateFlow.value.copy(isVisible = false)
                    manager.showErrorBar(
                        errorMsg = errorText,
                        canTryAgain = false,
                        openConfig,
                        uri,
                        originType
                    )
                }
            }
        } else if (conversionUiState.stage is ConversionStage.Success) {
            manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
                convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(isLoading = false)
            )
            manager.aiLayoutProcessBarUiStateFlow.value =
                manager.aiLayoutProcessBarUiStateFlow.value.copy(isVisible = false)
            // Any origin type other than TXT, not only PDF, gets the PDF finish tip here.
            when (originType) {
                ReaderBookFileType.Txt -> {
                    manager.showAiLayoutFinishTip(uri, openConfig)
                }

                else -> {
                    manager.showPdfConvertFinishTip(uri, openConfig)
                }
            }

        }
    }
}
