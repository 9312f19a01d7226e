/*
 * Drives the reader's top menu for PDF and TXT books: it builds the initial menu state, whose
 * convert button switches between the original layout and a converted EPUB, and keeps the caller's
 * flows for the error bar, upload bar and PDF progress bar up to date. A click goes through
 * handleClickConvert into a PDF or a TXT path. That path either saves the book's open mode and
 * reloads the reader, or asks Reader.bookFormatConversionManager for a conversion and maps the
 * returned error to a toast or dialog. Confirmation dialogs raised through the constructor
 * callbacks come back through the on...Confirm methods, which read currentUri, so
 * createInitialMenuState must run before them. Collectors launched at creation follow the
 * manager's state for progress text and conversion results, and every coroutine here runs in the
 * supplied scope.
 */
package com.solviria.app.reader.page.uistate

import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.manager.conversion.model.PdfConversionProcessingStatus
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.resource.R
import com.solviria.app.reader.R as ReaderR
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.image.source.ButtonState
import app.image.source.ColorSpec
import app.image.source.DialogState
import app.image.source.DialogUiState
import app.image.source.HideDialogState
import app.image.source.TextSpec
import app.image.source.TextStyle
import book.transfer.TransferError
import app.model.ReaderBookFileType
import app.event.ClickEvent
import app.event.ResultEvent
import app.log.ReaderLogger
import java.util.LinkedHashSet
import app.event.ShowEvent
import book.transfer.OpenResult
import book.transfer.ConversionStage
import kotlinx.coroutines.flow.mapNotNull

/**
 * Holds no UI itself: it writes new values into the four MutableStateFlows owned by the caller and
 * reaches dialogs, toasts and reloads only through the injected lambdas. Every coroutine it starts
 * lives in coroutineScope, so cancelling that scope also stops the long-running state collectors.
 */
class ReaderTopMenuStateManager(
    private val coroutineScope: CoroutineScope,
    internal val context: Context,
    private val reloadReader: (OpenConfig) -> Unit,
    internal val uiStateFlow: MutableStateFlow<ReaderTopMenuUiState>,
    internal val errorBarUiStateFlow: MutableStateFlow<ErrorBarUiState>,
    internal val uploadStateUiStateFlow: MutableStateFlow<ReaderBookUploadBar.UploadState>,
    internal val aiLayoutProcessBarUiStateFlow: MutableStateFlow<AiLayoutProcessBarUiState>,
    private val tts: TtsViewModel?,
    private val isPasswordProtectedPdf: Boolean,
    private val showToast: (Int) -> Unit,
    private val showDialog: (DialogUiState) -> Unit,
    private val hideDialog: (DialogState) -> Unit,
    private val showPdfConfirmDialog: () -> Unit,
    private val showAiLayoutConfirmDialog: () -> Unit,
    private val showSwitch2AiLayoutConfirmDialog: () -> Unit,
    private val showSwitch2OrigLayoutConfirmDialog: () -> Unit
) {
    
    /**
     * Assigned only by createInitialMenuState. The dialog confirm handlers read it, and they start
     * nothing and reload nothing while it is still null.
     */
    private var currentUri: Uri? = null
    @Volatile
    internal var isConverting = false
    private val handledKeys: MutableSet<String> = LinkedHashSet()

    /**
     * Records the uri, builds the menu state and starts the observers, then returns the state for
     * the caller to publish. Example: originType Txt with finalUseEpub false shows the convert UI
     * and starts the conversion observer, but the progress collector ends at once because it only
     * follows PDF stages. A null or other type hides the UI and starts neither collector.
     */
    fun createInitialMenuState(
        uri: Uri,
        openConfig: OpenConfig,
        originType: ReaderBookFileType?,
        finalUseEpub: Boolean,
        pageSize: Int
    ): ReaderTopMenuUiState {
        // Must be set here so that later dialog confirmations know which book to convert or
        // reload.
        currentUri = uri
        // Only PDF and TXT books can be converted. Every other origin type, including null, keeps
        // the convert UI hidden.
        val isConvertUiVisible = originType == ReaderBookFileType.Pdf || originType == ReaderBookFileType.Txt
        val initTopUiState = ReaderTopMenuUiState(
            convertEbookUiState = ConvertEbookUiState(
                originalType = originType,
                onClick = { _, isClickPdf ->
                    coroutineScope.launch {
                        // Ignore clicks while a previous click is still being handled
                        if (isConverting) return@launch
                        // Set before any suspending work, so a second click that lands while this
                        // one is still running returns at the check above.
                        isConverting = true
                        // The first lambda argument is ignored. isClickPdf only affects which
                        // analytics event the PDF path sends.
                        handleClickConvert(
                            uri = uri,
                            openConfig = openConfig,
                            finalUseEpub = finalUseEpub,
                            originType = originType,
                            isClickPdf = isClickPdf
                        )
                    }
                },
                isVisible = isConvertUiVisible,
                isUseEpub = finalUseEpub,
                shouldShowBalloon = false,
                pageSize = pageSize
            ),
            showWebBookActions = openConfig.onlineBookSessionId.isNotBlank()
        )

        // Follow the PDF processing progress while the original layout is shown
        if (isConvertUiVisible && !finalUseEpub) {
            // The collector only runs while the original layout is shown. When the EPUB is open,
            // no progress bar is driven.
            coroutineScope.launch {
                // The type is checked inside the coroutine, so for TXT books the launched
                // coroutine finishes without collecting anything.
                if (originType == ReaderBookFileType.Pdf) {
                    // mapNotNull drops every stage that is not PdfConversionProcessing, so only
                    // progress stages reach updatePdfProcessStatus. Collection lasts until the
                    // scope is cancelled.
                    Reader.bookFormatConversionManager.observeState(openConfig).mapNotNull { it.stage as? ConversionStage.PdfConversionProcessing }.collect { progress ->
                        updatePdfProcessStatus(progress.status, progress.current, progress.total)
                    }
                }
            }
        }

        // Observe the conversion state of this book
        if (isConvertUiVisible && !finalUseEpub) {
            ReaderLogger.debug(MODULE, "open book check loading?")
            // This is a second, independent collector on the same manager. It hands each full
            // state to ConversionStateCollector, while the one above only reads progress.
            coroutineScope.launch {
                observeConversionState(originType, uri, openConfig)
            }
        }

        return initTopUiState
    }

    /**
     * finalUseEpub true means the converted EPUB is on screen, so the click switches back to PDF.
     * false means the PDF is shown, so the click opens an existing EPUB or requests a conversion.
     */
    private suspend fun dealWithPdfProcess(uri: Uri,
                                           openConfig: OpenConfig,
                                           finalUseEpub: Boolean,
                                           isClickPdf: Boolean) {
        if (finalUseEpub) { // epub to pdf, if playback is paused, can't convert to pdf
            // A paused reading session blocks the switch with a toast, and the current mode stays
            // as it is.
            if (tts?.isPlaybackPaused() == true) {
                // show toast
                showToast(R.string.str_cant_convert_2_pef_when_reading)
                return
            } else if (tts?.isPlaybackActive() != true) {
                tts?.stopPlayback()
            }
            // switch to pdf
            AnalyticsUtil.trackClick("rdify_ainvest_reader_topBar_switchToPDF")
            // The open mode must be saved before the reload so that the reloaded reader picks up
            // the PDF layout.
            ReaderPreference.saveBookOpenMode(uri.toString(), false) // save as pdf mode
            reloadReader(openConfig)
        } else { // pdf to epub
            // This check comes before the TTS check, so an encrypted PDF always gets its dialog,
            // even while playback is paused.
            if (isPasswordProtectedPdf) {
                ReaderLogger.info(MODULE, "dealWithPdfProcess: encrypted PDF conversion blocked")
                showPdfEncryptedDialog()
                return
            }
            if (tts?.isPlaybackPaused() == true) {
                // show toast
                showToast(R.string.str_cant_convert_2_epub_when_reading)
                return
            }
            if (!isClickPdf) {
                AnalyticsUtil.trackClick("rdify_ainvest_reader_topBar_switchToEbookBtn")
            }
            val manager = Reader.bookFormatConversionManager
            // If the manager already treats the uri as a remote book, only the mode flips to EPUB
            // and the reader reloads. No new conversion is requested.
            val isConverted = manager.isRemoteBookUri(uri)
            if (isConverted) {
                Reader.emitAnalytics(
                    ClickEvent(
                        action = "Reader_Click_SwitchToPDF",
                    )
                )
                ReaderLogger.debug(MODULE, "handleClickConvert: pdf converted epub exists, reload reader")
                ReaderPreference.saveBookOpenMode(uri.toString(), true) // save as epub mode
                reloadReader(openConfig)
                return
            }

            // Suspends until the manager answers. Any value not matched below, including other
            // TransferError cases, falls through to the else branch.
            val error = manager.requestConversion(openConfig, uri)
            ReaderLogger.debug(MODULE, "handleClickConvert: pdf conversionError=$error")
            when (error) {
                is TransferError.ConversionError -> {
                    // In this PDF path, a ConversionError shows the PDF size dialog.
                    showPdfOver200MbDialog()
                }

                // NoSeat has no branch on this PDF path, so it reaches the else branch and may
                // start a conversion.
                TransferError.NetworkUnavailable -> {
                    showToast(R.string.str_network_error)
                }

                is TransferError.UnSupportFileType -> {
                    // An unsupported type is only logged, and the user sees nothing.
                    ReaderLogger.debug(
                        MODULE,
                        "dealWithPdfProcess: ConversionError.UnSupportFileType msg==${error.msg}"
                    )
                }

                else -> {
                    // A conversion already shown as loading ends the click silently.
                    // handleClickConvert still clears isConverting afterwards.
                    if (uiStateFlow.value.convertEbookUiState.isLoading) {
                        return
                    }
                    // Check if user has disabled the PDF convert confirmation
                    val shouldShow = ReaderPreference.getConvertRemind()
                    // true skips the confirmation: onConvertConfirm saves true when the user ticks
                    // don't remind. false shows the dialog, and its confirmation later arrives in
                    // onConvertConfirm.
                    if (shouldShow) {
                        // The first argument is originType, so this resolves to the internal
                        // overload, which calls requestConversion and only logs the result.
                        startConversion(originType = ReaderBookFileType.Pdf, uri, openConfig)
                        Reader.emitAnalytics(
                            ClickEvent(
                                action = "Reader_Click_SwitchToPDF",
                            )
                        )
                    } else {
                        showPdfConfirmDialog()
                    }
                }
            }
        }
    }

    /**
     * finalUseEpub true returns a TXT book to its original layout. false opens an existing
     * converted EPUB, or requests a conversion and maps the returned error.
     */
    private suspend fun dealWithTxtProcess(uri: Uri,
                                           openConfig: OpenConfig,
                                           finalUseEpub: Boolean) {
        if (finalUseEpub) {
            // true skips the dialog, because onSwitch2OrigLayoutConfirm saves true when the user
            // ticks don't remind. The analytics popup value is "0" when no dialog follows and "1"
            // when it does.
            val shouldShowConfirmDialog = ReaderPreference.getSwitchOriginLayoutRemind()
            // switch to txt mode
            val popValue = if (shouldShowConfirmDialog) "0" else "1"
            Reader.emitAnalytics(
                ClickEvent(
                    action = "Reader_Click_SwitchOriLayout",
                    params = mapOf("popup" to popValue)
                )
            )
            AnalyticsUtil.trackClick("rdify_ainvest_reader_reader_switchToTXT")
            if (!shouldShowConfirmDialog) {
                // The dialog's confirmation ends in onSwitch2OrigLayoutConfirm, which performs the
                // same save and reload as the lines below.
                showSwitch2OrigLayoutConfirmDialog()
                return
            }
            ReaderPreference.saveBookOpenMode(uri.toString(), false)
            reloadReader(openConfig)
        } else {
            AnalyticsUtil.trackClick("rdify_ainvest_reader_reader_switchToAILayout")
            // When canConvert returns true, a converted EPUB is treated as ready. The path then
            // only switches the mode, optionally after a confirmation dialog.
            if (ReaderRepository.canConvert(uri)) {
                ReaderLogger.debug(MODULE, "txt converted epub exists, reload reader")
                val shouldShowConfirmDialog = ReaderPreference.getSwitchAiLayoutRemind()
                val popValue = if (shouldShowConfirmDialog) "0" else "1"
                Reader.emitAnalytics(
                    ClickEvent(
                        action = "Reader_Click_SwitchAILayout",
                        params = mapOf("popup" to popValue)
                    )
                )
                if (!shouldShowConfirmDialog) {
                    // 显示确认对话框
                    showSwitch2AiLayoutConfirmDialog()
                    return
                }
                ReaderPreference.saveBookOpenMode(uri.toString(), true)
                reloadReader(openConfig)
                return
            }

            val manager = Reader.bookFormatConversionManager
            // Same request as in the PDF path, but the errors are mapped to the TXT dialogs.
            val error = manager.requestConversion(openConfig, uri)
            ReaderLogger.debug(MODULE, "handleClickConvert: txt conversionError=$error")
            when (error) {
                is TransferError.ConversionError -> {
                    // A ConversionError shows the file size dialog, which also sends a
                    // file_too_large result event.
                    showFileTooLargeDialog()
                }

                TransferError.NetworkUnavailable -> {
                    showToast(R.string.str_network_error)
                }

                // NoSeat is handled only in this TXT path, with a wait-a-moment dialog.
                TransferError.NoSeat -> {
                    showNoSeatDialog()
                }

                is TransferError.UnSupportFileType -> {
                    ReaderLogger.debug(
                        MODULE,
                        "dealWithTxtProcess: ConversionError.UnSupportFileType msg==${error.msg}"
                    )
                }

                else -> {
                    // Same loading guard as in the PDF path: a conversion already in progress
                    // makes the click do nothing.
                    if (uiStateFlow.value.convertEbookUiState.isLoading) {
                        return
                    }
                    Reader.emitAnalytics(
                        ClickEvent(
                            action = "Reader_Click_AILayout",
                        )
                    )
                    // Check if user has disabled the AI Layout confirmation
                    val shouldShow = ReaderPreference.getAiLayoutRemind()
                    if (shouldShow) {
                        startConversion(originType = ReaderBookFileType.Txt, uri, openConfig)
                    } else {
                        showAiLayoutConfirmDialog()
                    }
                }
            }
        }
    }

    /**
     * Entry point of every convert click. It stops when the UI already shows loading, sends TXT
     * books to dealWithTxtProcess and every other origin type, including null, to
     * dealWithPdfProcess, then clears isConverting.
     */
    internal suspend fun handleClickConvert(
        uri: Uri,
        openConfig: OpenConfig,
        finalUseEpub: Boolean,
        originType: ReaderBookFileType?,
        isClickPdf: Boolean
    ) {
        if (uiStateFlow.value.convertEbookUiState.isLoading) {
            // If the conversion is already in progress
            isConverting = false
            return
        }
        if (originType == ReaderBookFileType.Txt) {
            dealWithTxtProcess(uri, openConfig, finalUseEpub)
        }else { // pdf
            dealWithPdfProcess(uri, openConfig, finalUseEpub, isClickPdf)
        }
        // Reached after either path, including their own early returns, because those only leave
        // the callee.
        isConverting = false
    }

    /**
     * A null origin type returns through the elvis operator before anything is observed. Otherwise
     * the call goes to the private overload, which launches its own coroutine, so this returns
     * immediately.
     */
    internal fun observeConversionState(originType: ReaderBookFileType?, uri: Uri, openConfig: OpenConfig) {
        // Without a known origin type there is no conversion UI to drive.
        observeConversionState(openConfig, originType ?: return, uri)
    }

    /**
     * Only tells the manager to hide the conversion UI for this config. The uri is not used in the
     * body.
     */
    internal fun onCloseUploadErrorBar(
        uri: Uri,
        openConfig: OpenConfig
    ) {
        ReaderLogger.debug(MODULE, "onCloseUploadErrorBar")
        // When closing upload error bar, hide conversion UI (resets to Idle state)
        Reader.bookFormatConversionManager.hideConversionUi(openConfig)
    }

    /**
     * Reads a per-book flag keyed by the uri string and shows the success dialog only when that
     * flag is false. Both buttons hide the conversion UI and then set the upload bar to Idle.
     * Neither button reloads the reader.
     */
    internal fun showAiLayoutFinishTip(uri: Uri, openConfig: OpenConfig) {
        coroutineScope.launch {
            // Check if user has disabled the completion tip
            val shouldShow = !ReaderPreference.getAiLayoutFinishTipShown(uri.toString())
            if (shouldShow) {
                showConfirmDialog(
                    titleRes = R.string.str_book_convert_success,
                    messageRes = R.string.str_your_book_is_ready,
                    onViewNow = {

                        // jump to top
                        // hide ui state
                        Reader.bookFormatConversionManager
                            .restoreConvertEbookUiState(openConfig, uri) {
                                // hide completed state after jumping to top
                                uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Idle
                           }
                    },
                    onLater = {
                        // hide ui state
                        Reader.bookFormatConversionManager
                            .restoreConvertEbookUiState(openConfig, uri) {
                                // hide completed state after timeout
                                uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Idle
                            }
                    }
                )
            }
        }
    }

    /**
     * Builds a two-button dialog with the reader's dialog colours. Each button hides the dialog
     * first and then runs its callback, so the callback can open new UI without the old dialog
     * still showing.
     */
    private fun showConfirmDialog(
        titleRes: Int,
        messageRes: Int,
        onViewNow: () -> Unit,
        onLater: () -> Unit
    ) {
        // The dialog is described as plain state built from resource ids. The injected showDialog
        // lambda decides how it is displayed.
        showDialog(
            DialogUiState.ShowDialogUiState(
                bgColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_bg),
                title = TextStyle(
                    text = TextSpec.FromResource(titleRes),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_txt_color),
                ),
                positiveBtnUiState = ButtonState(
                    backgroundTint = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_positive_btn_bg),
                    text = TextSpec.FromResource(R.string.str_view_now),
                    textColor = ColorSpec.textWhite,
                    onClick = {
                        hideDialog(HideDialogState())
                        onViewNow()
                    }
                ),
                negativeBtnUiState = ButtonState(
                    backgroundTint = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_negative_btn_bg),
                    text = TextSpec.FromResource(R.string.str_later),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_txt_color),
                    onClick = {
                        hideDialog(HideDialogState())
                        onLater()
                    }
                ),
                description = TextStyle(
                    text = TextSpec.FromResource(messageRes),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_content_txt_color),
                )
            )
        )
    }

    /**
     * Shows the error bar unless the saved close state for this uri is true, in which case the
     * call is a no-op. The new value is a copy of the current one, so fields not listed keep their
     * earlier values.
     */
    internal suspend fun showErrorBar(
        errorMsg: String?,
        canTryAgain: Boolean,
        openConfig: OpenConfig,
        uri: Uri,
        originType: ReaderBookFileType?
    ) {
        // Check if error was already shown for this URI
        val hasShownBefore = ReaderPreference.getErrorBarCloseState(uri.toString())
        if (hasShownBefore) {
            // Don't show error bar if already shown before
            return
        }

        // Both click lambdas capture this call's originType, uri and openConfig. Try again hides
        // the bar and retries through the internal startConversion overload. Close launches a
        // coroutine that hides the conversion UI.
        errorBarUiStateFlow.value = errorBarUiStateFlow.value.copy(
            message = errorMsg.orEmpty(),
            canTryAgain = canTryAgain,
            isVisible = true,
            tryAgainClick = {
                // Hide error bar
                errorBarUiStateFlow.value = errorBarUiStateFlow.value.copy(
                    isVisible = false
                )
                // Restart conversion
                startConversion(originType, uri, openConfig)
            },
            closeClick = {
                coroutineScope.launch {
                    // When closing error bar, hide conversion UI (resets to Idle state)
                    onCloseUploadErrorBar(
                        uri,
                        openConfig
                    )
                    // replace error ui with convert tip ui if needed
                    uiStateFlow.value.convertEbookUiState.let { convertEbookUiState ->
                        uiStateFlow.value = uiStateFlow.value.copy(convertEbookUiState = convertEbookUiState)
                    }
                }
            }
        )
    }

    /**
     * Sends a Reader_Result_AILayout event with result no_seat, then shows a one-button dialog
     * whose only action hides it.
     */
    private fun showNoSeatDialog() {
        // 添加 AI Layout 排队队列错误跟踪
        Reader.emitAnalytics(
            ResultEvent(
                action = "Reader_Result_AILayout",
                params = mapOf("result" to "no_seat")
            )
        )
        // The single button only closes the dialog. The user has to click convert again later.
        showDialog(
            DialogUiState.ShowDialogUiState(
                bgColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_bg),
                title = TextStyle(
                    text = TextSpec.FromResource(R.string.str_wait_a_moment),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_txt_color),
                ),
                positiveBtnUiState = ButtonState(
                    backgroundTint = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_positive_btn_bg),
                    text = TextSpec.FromResource(R.string.str_got_it),
                    textColor = ColorSpec.textWhite,
                    onClick = {
                        hideDialog(HideDialogState())
                    }
                ),
                description = TextStyle(
                    text = TextSpec.FromResource(R.string.str_try_few_minutes),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_content_txt_color),
                )
            )
        )
    }

    /**
     * Same success dialog as showAiLayoutFinishTip, but "view now" first calls openConvertedEpub.
     * That saves the tip as shown, switches the book to EPUB mode and reloads, then the conversion
     * UI is hidden and the upload bar set to Idle.
     */
    internal fun showPdfConvertFinishTip(uri: Uri, openConfig: OpenConfig) {
        coroutineScope.launch {
            // The shown flag is only written by openConvertedEpub, so choosing later leaves it
            // false for this uri.
            val shouldShow = !ReaderPreference.getPdfConvertFinishTipShown(uri.toString())
            if (shouldShow) {
                showConfirmDialog(
                    titleRes = R.string.str_book_convert_success,
                    messageRes = R.string.str_your_book_is_ready,
                    onViewNow = {
                        openConvertedEpub(uri.toString(), openConfig)
                        // hide ui state
                        Reader.bookFormatConversionManager
                            .restoreConvertEbookUiState(openConfig, uri) {
                                // hide completed state after jumping to top
                                uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Idle
                        }
                    },
                    onLater = {
                        // hide ui state
                        Reader.bookFormatConversionManager
                            .restoreConvertEbookUiState(openConfig, uri) {
                                // hide completed state after timeout
                                uploadStateUiStateFlow.value = ReaderBookUploadBar.UploadState.Idle
                        }
                    }
                )
            }
        }
    }

    /**
     * One-button notice used when the PDF is password protected. No conversion is attempted.
     */
    private fun showPdfEncryptedDialog() {
        showDialog(
            DialogUiState.ShowDialogUiState(
                bgColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_bg),
                title = TextStyle(
                    text = TextSpec.FromResource(R.string.str_tip),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_txt_color),
                ),
                positiveBtnUiState = ButtonState(
                    backgroundTint = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_positive_btn_bg),
                    text = TextSpec.FromResource(R.string.str_confirm),
                    textColor = ColorSpec.textWhite,
                    onClick = {
                        hideDialog(HideDialogState())
                    }
                ),
                description = TextStyle(
                    text = TextSpec.FromResource(R.string.str_pdf_encrypted_cannot_convert),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_content_txt_color),
                )
            )
        )
    }

    /**
     * One-button notice used for a PDF ConversionError, and for PendingOpen when the origin is not
     * TXT.
     */
    private fun showPdfOver200MbDialog() {
        showDialog(
            DialogUiState.ShowDialogUiState(
                bgColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_bg),
                title = TextStyle(
                    text = TextSpec.FromResource(R.string.str_tip),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_txt_color),
                ),
                positiveBtnUiState = ButtonState(
                    backgroundTint = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_positive_btn_bg),
                    text = TextSpec.FromResource(R.string.str_confirm),
                    textColor = ColorSpec.textWhite,
                    onClick = {
                        hideDialog(HideDialogState())
                    }
                ),
                description = TextStyle(
                    text = TextSpec.FromResource(R.string.str_pdf_over_200_m),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_content_txt_color),
                )
            )
        )
    }

    /**
     * Sends a file_too_large result event before the dialog. It is used for a TXT ConversionError
     * and for PendingOpen with a TXT origin.
     */
    private fun showFileTooLargeDialog() {
        Reader.emitAnalytics(
            ResultEvent(
                action = "Reader_Result_AILayout",
                params = mapOf("result" to "file_too_large")
            )
        )
        showDialog(
            DialogUiState.ShowDialogUiState(
                bgColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_bg),
                title = TextStyle(
                    text = TextSpec.FromResource(R.string.str_book_over_large),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_txt_color),
                ),
                positiveBtnUiState = ButtonState(
                    backgroundTint = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_positive_btn_bg),
                    text = TextSpec.FromResource(R.string.str_got_it),
                    textColor = ColorSpec.textWhite,
                    onClick = {
                        hideDialog(HideDialogState())
                    }
                ),
                description = TextStyle(
                    text = TextSpec.FromResource(R.string.str_book_over_50_m),
                    textColor = ColorSpec.FromResource(ReaderR.color.reader_color_dialog_content_txt_color),
                )
            )
        )
    }

    /**
     * Maps a PDF processing status to progress text and makes the process bar visible. The class
     * never sets isVisible back to false. Example: ParsingPdf with current 3 and total 10 formats
     * the parsing-progress string with 3 and 10, while current null or 0 gives the plain parsing
     * text.
     */
    internal fun updatePdfProcessStatus(
        status: PdfConversionProcessingStatus,
        current: Int?, total: Int?
    ) {
        val message = when (status) {
            PdfConversionProcessingStatus.WaitingParse -> ContextCompat.getString(context, R.string.str_pdf_convert_waiting_parse)
            PdfConversionProcessingStatus.ParsingPdf -> {
                // A null count is read as 0 through the elvis operator, so both counts must be
                // positive before the formatted text is used.
                if ((current ?: 0) > 0 && (total ?: 0) > 0) {
                    // context.getString with format arguments fills the progress placeholders in
                    // the order current, total.
                    context.getString(
                        R.string.str_pdf_convert_parsing_progress,
                        current,
                        total
                    )
                } else {
                    ContextCompat.getString(context, R.string.str_pdf_convert_parsing)
                }
            }

            PdfConversionProcessingStatus.GeneratingEpub -> {
                ContextCompat.getString(context, R.string.str_pdf_convert_composing)
            }

            // An Unknown status is logged as a warning and shown with the waiting text, so the bar
            // never lacks a message.
            PdfConversionProcessingStatus.Unknown -> {
                ReaderLogger.warn(MODULE,"Unknown PDF conversion status=$status, fallback to waiting")
                ContextCompat.getString(context, R.string.str_pdf_convert_waiting_parse)
            }
        }

        // copy keeps every other field of the current process-bar state.
        aiLayoutProcessBarUiStateFlow.value = aiLayoutProcessBarUiStateFlow.value.copy(
            message = message,
            isVisible = true
        )
    }

    /**
     * Fire-and-forget request used after confirmations and retries. The result is only logged, so
     * no toast or dialog follows from here, and originType only appears in the log line.
     */
    internal fun startConversion(
        originType: ReaderBookFileType?,
        uri: Uri,
        openConfig: OpenConfig
    ) {
        coroutineScope.launch {
            // requestConversion is the same manager call the click paths use, but here its result
            // is not mapped to any UI.
            val result =
                Reader.bookFormatConversionManager.requestConversion(openConfig, uri)
            ReaderLogger.debug(MODULE, "startConversion: $originType , $uri, result==$result")
        }
    }

    /**
     * 处理 AI Layout 转换确认提交
     * @param dontRemind 用户选择不再提醒
     */
    fun onAiLayoutConvertConfirm(dontRemind: Boolean, openConfig: OpenConfig) {
        // Everything runs in a coroutine, so the preference write can suspend without blocking the
        // dialog callback.
        coroutineScope.launch {
            if (dontRemind) {
                // Saved before the uri check, so the don't-remind choice persists even when no
                // conversion can start. dealWithTxtProcess skips the confirmation when
                // getAiLayoutRemind returns true.
                ReaderPreference.saveAiLayoutRemind(true)
            }
            val uri = currentUri
            // Only possible if createInitialMenuState has not run. Nothing is started, and only a
            // warning is logged.
            if (uri == null) {
                ReaderLogger.warn(MODULE, "onAiLayoutConvertConfirm: no current URI, cannot start conversion.")
                return@launch
            }
            // Always passes the TXT type, matching the TXT path that raised this dialog.
            startConversion(ReaderBookFileType.Txt, uri, openConfig)
        }
    }

    /**
     * 处理 PDF 转换确认提交
     * @param dontRemind 用户选择不再提醒
     */
    fun onConvertConfirm(dontRemind: Boolean, openConfig: OpenConfig) {
        // PDF counterpart of onAiLayoutConvertConfirm: it saves the choice that dealWithPdfProcess
        // reads through getConvertRemind, then starts the conversion for currentUri.
        coroutineScope.launch {
            if (dontRemind) {
                // Written before the uri check, so the choice is kept even if the conversion
                // cannot start.
                ReaderPreference.saveConvertRemind(true)
            }
            val uri = currentUri
            if (uri == null) {
                ReaderLogger.warn(MODULE, "onConvertConfirm: no current URI, cannot start conversion.")
                return@launch
            }
            startConversion(ReaderBookFileType.Pdf, uri, openConfig)
        }
    }

    /**
     * 处理从 PDF 切换到 AI Layout 的确认提交
     * @param dontRemind 用户选择不再提醒
     */
    fun onSwitch2AiLayoutConfirm(dontRemind: Boolean, openConfig: OpenConfig) {
        // Confirms the switch to the converted EPUB: it saves EPUB mode for the current book and
        // reloads. Unlike the conversion confirms, a missing uri returns without a log.
        coroutineScope.launch {
            if (dontRemind) {
                // dealWithTxtProcess and the public startConversion both skip this dialog when
                // getSwitchAiLayoutRemind returns true.
                ReaderPreference.saveSwitchAiLayoutRemind(true)
            }
            val uri = currentUri ?: return@launch
            ReaderPreference.saveBookOpenMode(uri.toString(), true)
            reloadReader(openConfig)
        }
    }

    /**
     * 处理从 AI Layout 切换到 PDF 的确认提交
     * @param dontRemind 用户选择不再提醒
     */
    fun onSwitch2OrigLayoutConfirm(dontRemind: Boolean, openConfig: OpenConfig) {
        // Confirms the switch back to the original layout: it saves the non-EPUB mode for
        // currentUri and reloads. A null uri ends the coroutine quietly.
        coroutineScope.launch {
            if (dontRemind) {
                // dealWithTxtProcess skips this dialog when getSwitchOriginLayoutRemind returns
                // true.
                ReaderPreference.saveSwitchOriginLayoutRemind(true)
            }
            val uri = currentUri ?: return@launch
            ReaderPreference.saveBookOpenMode(uri.toString(), false)
            reloadReader(openConfig)
        }
    }

    companion object {
        /**
         * Tag passed to every ReaderLogger call in this class.
         */
        private const val MODULE = "ReaderTopMenuStateManager"
    }
    /**
     * 观察转换状态变化
     */
    private fun observeConversionState(openConfig: OpenConfig, originType: ReaderBookFileType, uri: Uri) {
        // Launched in the shared scope, so collection of the manager's state for this config lasts
        // until that scope is cancelled.
        coroutineScope.launch {
            val conversionRepository = Reader.bookFormatConversionManager

            val state = conversionRepository.observeState(openConfig)
            // The collector receives this manager together with the book's origin type, config and
            // uri, so each emitted state is handled in the context of this book.
            state.collect(ConversionStateCollector(this@ReaderTopMenuStateManager, originType, openConfig, uri))
        }
    }

    // 记录本进程内已展示过的转换完成提示，避免重复弹出。
    private val seenTips = mutableSetOf<String>()

    private suspend fun hideErrorBar(uri: Uri, openConfig: OpenConfig) {
        ReaderPreference.setPdfConvertedFlag(uri.toString(), true)
        errorBarUiStateFlow.value = errorBarUiStateFlow.value.copy(isVisible = false)
        Reader.bookFormatConversionManager.hideConversionUi(openConfig)
    }

    /**
     * Saves the tip-shown flag first, so showPdfConvertFinishTip will not offer the dialog again
     * for this uri. It then switches the book to EPUB mode and reloads.
     */
    private fun openConvertedEpub(uriString: String, openConfig: OpenConfig) {
        ReaderLogger.info(MODULE, "Open converted EPUB from finish tip: uri=$uriString")
        coroutineScope.launch {
            ReaderPreference.savePdfConvertFinishTipShown(uriString, true)
            // The mode must be stored before reloadReader, or the reload would open the PDF layout
            // again.
            ReaderPreference.saveBookOpenMode(uriString, true)
            reloadReader(openConfig)
        }
    }

    private fun deferConvertedEpub(uriString: String) {
        ReaderLogger.info(MODULE, "Defer converted EPUB from finish tip: uri=$uriString")
        coroutineScope.launch {
            ReaderPreference.savePdfConvertFinishTipShown(uriString, true)
        }
    }

    /**
     * Public path that goes through manager.startConversion and maps its OpenResult to UI.
     * Example: DirectOpen for a PDF sets EPUB mode and reloads, PendingOpen for a TXT shows the
     * file size dialog, and SkippedOpen shows the network toast.
     */
    fun startConversion(uri: Uri, openConfig: OpenConfig, originType: ReaderBookFileType) {
        coroutineScope.launch {
            // The converted flag is cleared before the request, so it stays false for this uri
            // unless something later sets it.
            ReaderPreference.setPdfConvertedFlag(uri.toString(), false)
            val result = Reader.bookFormatConversionManager.startConversion(uri, openConfig)
            ReaderLogger.debug(MODULE, "startConversion: result=$result,uri=$uri")

            // 先记录 AInvest 点击埋点，再处理转换结果。
            if (originType == ReaderBookFileType.Txt) {
                AnalyticsUtil.trackPress(oid = "rdify_ainvest_reader_topBar_aiLayout")
            } else {
                AnalyticsUtil.trackPress(oid = "rdify_ainvest_reader_topBar_switchToEPUB")
            }

            when (result) {
                is OpenResult.DirectOpen -> {
                    // DirectOpen runs its switch in a separate coroutine in the same scope, so the
                    // mode write and the reload happen there.
                    coroutineScope.launch {
                        // PDF 直接跳转转换后的 EPUB，不展示 TXT 的 AI 排版提示弹窗。
                        if (originType != ReaderBookFileType.Txt) {
                            Reader.emitAnalytics(
                                ClickEvent(action = "Reader_Click_SwitchToPDF")
                            )
                            ReaderLogger.debug(MODULE, "startConversion: pdf converted epub exists, reload reader")
                            ReaderPreference.saveBookOpenMode(uri.toString(), true)
                            reloadReader(openConfig)
                        } else {
                            // TXT：根据偏好决定是先弹出 AI 排版确认框还是直接重新加载。
                            ReaderLogger.debug(MODULE, "txt converted epub exists, reload reader")
                            // The value read from getSwitchAiLayoutRemind decides both the popup
                            // value, "0" with no dialog and "1" with one, and whether the reader
                            // reloads directly or the confirm dialog is shown.
                            val isConvertedEpubExists = ReaderPreference.getSwitchAiLayoutRemind()
                            Reader.emitAnalytics(
                                ClickEvent(
                                    action = "Reader_Click_SwitchAILayout",
                                    params = mapOf("popup" to if (isConvertedEpubExists) "0" else "1")
                                )
                            )
                            if (!isConvertedEpubExists) {
                                showSwitch2AiLayoutConfirmDialog()
                            } else {
                                ReaderPreference.saveBookOpenMode(uri.toString(), true)
                                reloadReader(openConfig)
                            }
                        }
                    }
                }
                // PendingOpen shows the size dialog that matches the origin type: the file size
                // dialog for TXT, and the PDF size dialog for everything else.
                OpenResult.IndirectOpen.PendingOpen -> {
                    if (originType == ReaderBookFileType.Txt) {
                        showFileTooLargeDialog()
                    } else {
                        showPdfOver200MbDialog()
                    }
                }

                // SkippedOpen only shows the network error toast.
                OpenResult.IndirectOpen.SkippedOpen -> {
                    showToast(R.string.str_network_error)
                }

                // RetriedOpen shows the same wait dialog as a NoSeat error and sends the no_seat
                // result event.
                OpenResult.IndirectOpen.RetriedOpen -> {
                    showNoSeatDialog()
                }

                OpenResult.IndirectOpen.FallbackOpen -> {
                    // 无需处理
                }

                // UnavailableOpen shows the converting toast for PDF only. Every other origin type
                // gets no feedback.
                OpenResult.UnavailableOpen -> {
                    if (originType == ReaderBookFileType.Pdf) {
                        showToast(R.string.str_converting)
                    }
                }
            }
        }
    }
}

/** Puts the conversion UI of the book back to its resting state, then runs [onRestored]. */
private fun com.solviria.app.reader.manager.conversion.BookFormatConversionManager.restoreConvertEbookUiState(
    openConfig: OpenConfig,
    uri: Uri,
    onRestored: () -> Unit,
) {
    // The UI is hidden first, so onRestored runs only after hideConversionUi returns. The callers
    // use this order to reset the upload bar to Idle after the conversion UI is cleared.
    hideConversionUi(openConfig)
    onRestored()
}
